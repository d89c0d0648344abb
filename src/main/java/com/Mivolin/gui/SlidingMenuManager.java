/*
 * Builds and drives the app's left sliding menu: a fixed block of rows (settings, voice, UDP
 * network devices, about, exit) and one expandable row per system, whose sub-items offer security,
 * settings and connect or disconnect. State lives in static fields shared by all callers: the
 * menu, the activity, the systems container and a name-keyed map of per-system entries whose
 * number is the row's position in that container. createMainActivitySlidingMenu and addSystem each
 * start a worker thread that polls every 100 ms until setMainActivity has supplied an activity,
 * then post to a Handler that builds the menu or attaches the system row, so setMainActivity must
 * be called for either to finish. Connection callbacks update the entry flags and, while a system
 * row is expanded, its connect or disconnect label.
 */
package com.Mivolin.gui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.R;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.LinkedHashMap;

public class SlidingMenuManager
{
	/**
	 * Tag for App.printDebugLogToConsole calls; TAG_LOG below is the prefix for App.addLog
	 * messages.
	 */
	private static final String	TAG		= "1m_SlidingMenuManager";
	private static final String	TAG_LOG		= "SlidingMenuManager ";
	
	/**
	 * Created lazily by getInstance; its handlerCreateSlidingMenu is the Handler that
	 * createMainActivitySlidingMenu posts to.
	 */
	private static SlidingMenuManager	slidingMenuManager;
	
	/**
	 * Entries keyed by system name. Adding a name already present replaces its entry while
	 * systemsCount still grows, e.g. adding A twice leaves one entry numbered 1 with the count at
	 * 2. removeAllSystems assigns a new map rather than clearing this one.
	 */
	private static LinkedHashMap<String, SlidingMenuSystem>	systems	= new LinkedHashMap<String, SlidingMenuSystem>();
	/**
	 * Next number to hand out. It is reset by createMainActivitySlidingMenu and removeAllSystems
	 * and decremented by removeSystem, which also shifts down the numbers of entries after the
	 * removed one.
	 */
	private static int													systemsCount	= 0;
	/**
	 * Null until handlerCreateSlidingMenu runs; the static menu methods check it before use.
	 */
	private static SlidingMenu											menuMain;
	/**
	 * Polled by the worker threads of createMainActivitySlidingMenu and addSystem, which wait
	 * until it is non-null.
	 */
	private static MainActivity											mainActivity;
	private static Context												context;
	private static Resources											resources;
	/**
	 * Set by each handlerAddSystem run from the activity's view tree; the status and expand
	 * methods index into it with an entry's number and return early while it is null.
	 */
	private static LinearLayout											systemsLayout;
	private static MenuItems											curItem;
	/**
	 * Pixel padding of the menu rows, read once in the constructor; press feedback adds 8 px to
	 * its top.
	 */
	private static int													paddingSmall;
	/**
	 * Gates the menu icon rotation in the open and close listeners; showContent clears it for its
	 * instant open and close and sets it back afterwards.
	 */
	private static boolean												bNeedAnim		= true;
	/**
	 * Read each time a system row is expanded: in demo mode the security, settings and connection
	 * sub-items are disabled.
	 */
	private static boolean												isDemo;
	
	/**
	 * Reads context, resources and padding once. The Handler field below is initialised during
	 * construction too, so it binds to the looper of the thread that first calls getInstance, and
	 * the menu build runs there.
	 */
	private SlidingMenuManager()
	{
		context = App.getContext();
		resources = context.getResources();
		paddingSmall = resources.getDimensionPixelSize(R.dimen.layout_padding_small);
		bNeedAnim = true;
	}
	
	/**
	 * Возвращает экземпляр данного класса (SlidingMenuManager).
	 * @return Объект SlidingMenuManager.
	 */
	public static SlidingMenuManager getInstance()
	{
		if (slidingMenuManager == null)
		{
			slidingMenuManager = new SlidingMenuManager();
		}
		return slidingMenuManager;
	}
	
	/**
	 * Устанавливает текущее активити.
	 * @param mainActivity Активити.
	 */
	public void setMainActivity(MainActivity mainActivity)
	{
		// Static, so every caller and the waiting worker threads see the same activity.
		SlidingMenuManager.mainActivity = mainActivity;
	}
	
	/**
	 * Создает и показывает SlidingMenu (выезжающее меню).
	 */
	public void createMainActivitySlidingMenu(boolean _isDemo)
	{
		// Stored for showSystemItems, which reads it on every later expansion.
		isDemo = _isDemo;
		// Numbering of newly added systems starts from 0 again.
		systemsCount = 0;
		
		Thread addSystemThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// ждем, когда появится mainActivity
				while (mainActivity == null)
				{
					try
					{
						// An interrupt is only printed, so the loop keeps waiting until an
						// activity is set.
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				// The handler does not read the message's what value; posting moves the menu
				// construction onto the handler's looper thread.
				handlerCreateSlidingMenu.obtainMessage(1).sendToTarget();
			}
		});
		addSystemThread.start();
	}
	
	/**
	 * Build step for createMainActivitySlidingMenu: creates the menu on the activity, wires the
	 * icon animations to open and close, fills the fixed rows and sets their listeners. Any
	 * exception is logged and stops the build at that point, leaving the rows after it without
	 * text or listeners.
	 */
	private Handler handlerCreateSlidingMenu = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				// создаем и показываем SlidingMenu
				menuMain = new SlidingMenu(mainActivity);
				menuMain.setMode(SlidingMenu.LEFT);
				// A swipe anywhere over the content can open the menu.
				menuMain.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				menuMain.setBehindOffsetRes(R.dimen.slidingmenu_offset);
				menuMain.setFadeDegree(0.35f);
				menuMain.setOnCloseListener(new SlidingMenu.OnCloseListener()
				{
					@Override
					public void onClose()
					{
						// Closing spins the menu icon from 0° to 180° about its centre over 500
						// ms, showing the back arrow while it turns and the plain menu icon when
						// it ends.
						Animation rotate = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF,
								0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						rotate.setRepeatCount(0);
						rotate.setDuration(500);
						final ImageView ico = (ImageView)mainActivity.findViewById(R.id.ico_menu);
						rotate.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationStart(Animation animation)
							{
								ico.setImageDrawable(resources.getDrawable(R.drawable.ico_menu_arrow_back));
							}
							
							@Override
							public void onAnimationRepeat(Animation animation){}
							
							@Override
							public void onAnimationEnd(Animation animation)
							{
								ico.setImageDrawable(resources.getDrawable(R.drawable.ico_menu));
							}
						});
						// Without the icon, or while showContent runs, no animation starts and the
						// icon stays as it is.
						if (ico != null && bNeedAnim)
							ico.startAnimation(rotate);

						// Restores the default background on the settings, voice and about rows.
						setDefaultBgForNoSystemItems(MenuItems.Exit);
					}
				});
				
				menuMain.setOnOpenListener(new SlidingMenu.OnOpenListener()
				{
					@Override
					public void onOpen()
					{
						try
						{
							final ImageView ico = (ImageView)mainActivity.findViewById(R.id.ico_menu);
							// Opening turns the icon the other way, 180° to 0°; the back arrow is
							// set before the start and kept after, as the end callback changes
							// nothing.
							Animation rotate = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF,
									0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							rotate.setRepeatCount(0);
							rotate.setDuration(500);
							rotate.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{
									ico.setImageDrawable(resources.getDrawable(R.drawable.ico_menu_arrow_back));
								}
								
								@Override
								public void onAnimationRepeat(Animation animation){}
								
								@Override
								public void onAnimationEnd(Animation animation){}
							});
							if (ico != null && bNeedAnim)
							{
								ico.setImageDrawable(resources.getDrawable(R.drawable.ico_menu_arrow_back));
								ico.startAnimation(rotate);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				
				// The row lookups below go through the activity, so they find the menu rows only
				// once the menu is attached and its layout set; a row missing from the layout
				// throws and is logged by the catch at the end.
				menuMain.attachToActivity(mainActivity, SlidingMenu.SLIDING_CONTENT);
				menuMain.setMenu(R.layout.sliding_menu_main);
				
				LinearLayout	settingsLayout			= (LinearLayout)mainActivity.findViewById(R.id.sm_main_settings);
				LinearLayout	voiceLayout				= (LinearLayout)mainActivity.findViewById(R.id.sm_main_voice);
				LinearLayout	aboutLayout				= (LinearLayout)mainActivity.findViewById(R.id.sm_main_about);
				LinearLayout	networkDevicesLayout	= (LinearLayout)mainActivity.findViewById(R.id.sm_main_network_devices);
				LinearLayout	networkDevicesUdpLayout	= (LinearLayout)mainActivity.findViewById(R.id.sm_main_network_devices_udp);
				LinearLayout	exitLayout				= (LinearLayout)mainActivity.findViewById(R.id.sm_main_exit);
				
				((TextView)settingsLayout.findViewById(R.id.sm_item_title)).setText(resources.getString(R.string.sm_main_settings));
				((TextView)voiceLayout.findViewById(R.id.sm_item_title)).setText(resources.getString(R.string.sm_main_voice));
				// This row is hidden and gets neither text nor listeners; the UDP row below is the
				// visible network entry.
				networkDevicesLayout.setVisibility(View.GONE);
				((TextView)networkDevicesUdpLayout.findViewById(R.id.sm_item_title)).setText(resources.getString(R.string.sm_main_network_devices_udp_title));
				((TextView)networkDevicesUdpLayout.findViewById(R.id.sm_item_summary)).setText(resources.getString(R.string.sm_main_network_devices_udp_summary));
				networkDevicesUdpLayout.findViewById(R.id.sm_item_summary).setVisibility(View.VISIBLE);
				((TextView)aboutLayout.findViewById(R.id.sm_item_title)).setText(resources.getString(R.string.sm_main_about));
				((TextView)exitLayout.findViewById(R.id.sm_item_title)).setText(resources.getString(R.string.sm_main_exit_title));

				((TextView)exitLayout.findViewById(R.id.sm_item_summary)).setText(resources.getString(R.string.sm_main_exit_summary));
				exitLayout.findViewById(R.id.sm_item_summary).setVisibility(View.VISIBLE);

				// Shared press feedback for the fixed rows: on down the row takes the pressed
				// background and its inner layout gets 8 px more top padding, shifting the content
				// down; up or cancel restores both. Returning false lets the view go on handling
				// the touch, so its click listener still fires.
				View.OnTouchListener listener = new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						{
							v.setBackgroundResource(R.drawable.sliding_menu_item);
							v.findViewById(R.id.item_main_ll).setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
						}

						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							v.setBackgroundResource(R.drawable.sl_menu_pressed_bg);
							v.findViewById(R.id.item_main_ll).setPadding(paddingSmall, paddingSmall + 8, paddingSmall, paddingSmall);
						}

						return false;

					}
				};
				
				settingsLayout.setOnTouchListener(listener);
				voiceLayout.setOnTouchListener(listener);
				aboutLayout.setOnTouchListener(listener);
				networkDevicesUdpLayout.setOnTouchListener(listener);
				exitLayout.setOnTouchListener(listener);
				
				// Each click first highlights the row, then closes the menu, then opens the
				// screen; the close listener resets the settings, voice and about backgrounds once
				// the menu has closed.
				settingsLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setCurrentItem(MenuItems.Settings);
						toggleMenu();
						mainActivity.showSettings();
					}
				});
				
				voiceLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setCurrentItem(MenuItems.Voice);
						toggleMenu();
						mainActivity.onMenuVoiceTagsClicked();
					}
				});
				
				aboutLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setCurrentItem(MenuItems.About);
						toggleMenu();
						mainActivity.showAboutDialog();
					}
				});
				
				networkDevicesUdpLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// setCurrentItem has no case for this item, so here it only resets the
						// other rows' backgrounds.
						setCurrentItem(MenuItems.NetworkDeviceUdp);
						toggleMenu();
						
						mainActivity.showNetworkDevicesSelectActivity();
					}
				});
				
				exitLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setCurrentItem(MenuItems.Exit);
						toggleMenu();
						if (mainActivity != null)
							mainActivity.offActivityAndService();
					}
				});
				
			}
			catch (Exception e)
			{
				App.addLog(TAG_LOG + "handleMessage() Exception = " + e);
			}
		}
	};
	
	/**
	 * Добавляет в меню секцию с системой.
	 * @param systemName Имя системы.
	 * @param isSecurity {@code true}, если это система - с охранной сигнализацией.
	 * @param isConnected {@code true}, если в данный момент система подключена (соединение установлено).
	 * @param isConnecting {@code true}, если в данный момент происходит подключение к данной системе.
	 */
	public void addSystem(final String systemName, final boolean isSecurity, final boolean isConnected, final boolean isConnecting)
	{
		// The entry takes the current counter as its number, which is meant to be the index its
		// row will take in the systems container.
		synchronized (systems)
		{
			systems.put(systemName, new SlidingMenuSystem(systemName, isSecurity, isConnected, isConnecting, systemsCount));
		}
		systemsCount++;
		
		Thread addSystemThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// ждем, когда появится mainActivity
				while (mainActivity == null)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				// добавляем секцию с системой в конец
				View view = mainActivity.getLayoutInflater().inflate(R.layout.item_sliding_menu, null, false);
				((TextView)view.findViewById(R.id.sm_item_title)).setText(systemName);
				view.findViewById(R.id.sm_item_img_right).setVisibility(View.VISIBLE);
				// With COMPLEX_UNIT_PX the value passes through unchanged, so this is the medium
				// padding dimension cut to an int, e.g. 12.6 px gives 12.
				int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.layout_padding_medium), resources.getDisplayMetrics());
				view.findViewById(R.id.sm_item_img_right).setPadding(padding, padding, padding, padding);
				((ImageView)view.findViewById(R.id.sm_item_img_right)).setImageDrawable(resources.getDrawable(R.drawable.arrow_bottom));
				// Null when the system was removed before this thread ran; the row then gets no
				// layout to attach.
				SlidingMenuSystem addedSystem = systems.get(systemName);
				if (addedSystem != null)
					addedSystem.setLayout((LinearLayout)view.findViewById(R.id.sm_item_mainLayout));
				
				// Press feedback for a system row works through margins rather than padding: on
				// down the inner layout gets a top margin of 8 and a bottom margin of -8, which
				// sum to zero, so the content moves down 8 px without changing the total margin;
				// up or cancel sets both to 0.
				View.OnTouchListener listener = new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						{
							v.setBackgroundResource(R.drawable.sliding_menu_item);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							params.setMargins(0, 0, 0, 0);
							v.findViewById(R.id.item_main_ll).setLayoutParams(params);
						}
						
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							v.setBackgroundResource(R.drawable.sl_menu_pressed_bg);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							params.setMargins(0, 8, 0, -8);
							v.findViewById(R.id.item_main_ll).setLayoutParams(params);
						}
						
						return false;
						
					}
				};
				
				view.setOnTouchListener(listener);
				
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The fixed 5, 8, 5, 5 pixel padding stays on the row after the click, as
						// nothing here resets it.
						v.setPadding(5, 8, 5, 5);
						toggleSystemItems(systemName);
					}
				});
				
				// ждем, когда появится члены SlidingMenu, где будем искать разделы с системами
				LinearLayout foundLayout = null;
				// Polls until the menu's systems container exists, which happens once
				// handlerCreateSlidingMenu has set the menu layout; errors are logged and polling
				// goes on.
				while (foundLayout == null)
				{
					try
					{
						// Lookup happens before the sleep, so a found container ends the loop
						// after one extra 100 ms pause. It searches the window's views as they
						// stand: the activity's own findViewById would build its content views
						// on this thread, racing the main thread while a new activity starts.
						View decor = mainActivity.getWindow().peekDecorView();
						foundLayout = decor == null ? null : (LinearLayout)decor.findViewById(R.id.sm_main_systems);
						Thread.sleep(100);
					}
					catch (Exception e)
					{
						App.addLog(TAG_LOG + "addSystem() thread Exception = " + e);
					}
				}
				
				try
				{
					// Attaching runs on the entry's handler. If the entry is gone by now, the
					// NullPointerException path notifies the activity directly, from this worker
					// thread.
					systems.get(systemName).handlerAddSystem.obtainMessage(1).sendToTarget();
				}
				catch (NullPointerException e)
				{
					mainActivity.onSystemAdded();
					e.printStackTrace();
				}
			}
		});
		addSystemThread.start();
		
	}
	
	/**
	 * Проверяет, добавлена ли в меню определенная система.
	 * @param systemName Имя системы.
	 * @return {@code true} (если система добавлена) или {@code false}.
	 */
	public boolean isSystemAdded(String systemName)
	{
		// True for any name added and not removed since; false for every name after
		// removeAllSystems.
		return systems.get(systemName) != null;
	}

	/**
	 * Drops the entry and removes at most one row: the last child whose title text equals the
	 * name. Numbers of the systems after it are shifted down by one.
	 */
	public void removeSystem(String systemName)
	{
		// Example: A, B and C numbered 0, 1 and 2; removing B leaves C at 1 and the counter at 2.
		// An unknown name changes no numbers, but the row search below still runs.
		SlidingMenuSystem removedSystem = systems.get(systemName);
		if (removedSystem != null)
		{
			systemsCount--;
			systems.remove(systemName);
			for (SlidingMenuSystem system : systems.values())
				if (system.getNumber() > removedSystem.getNumber())
					system.setNumber(system.getNumber() - 1);
		}

		try
		{
			// Looked up through the activity rather than the shared field; a missing activity or
			// container throws inside the try and is printed by the catch.
			LinearLayout systemsLayout = (LinearLayout)mainActivity.findViewById(R.id.sm_main_systems);

			View needToRemoveItem = null;
			TextView systemNameView;
			for (int i = 0; i < systemsLayout.getChildCount(); i++)
			{
				systemNameView = (TextView)systemsLayout.getChildAt(i).findViewById(R.id.sm_item_title);
				if (systemNameView.getText().equals(systemName))
							needToRemoveItem = systemsLayout.getChildAt(i);
			}

			if (needToRemoveItem != null)
				systemsLayout.removeView(needToRemoveItem);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears the container's rows, then replaces the map and restarts numbering at 0. The map and
	 * counter are reset even when the container lookup fails.
	 */
	public void removeAllSystems()
	{
		try
		{
			LinearLayout systemsLayout = (LinearLayout)mainActivity.findViewById(R.id.sm_main_systems);
			systemsLayout.removeAllViews();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		systems	= new LinkedHashMap<String, SlidingMenuSystem>();
		systemsCount	= 0;
	}

	/**
	 * Вызывается при начале выполнения соединения (контакта) с определенной системой.
	 * @param systemName Имя системы.
	 */
	public void onStartSystemConnecting(String systemName)
	{
		App.printDebugLogToConsole(TAG, "onStartSystemConnecting() systemName = " + systemName);

		// отображаем, что выполняется соединение с данной системой
		setSystemConnectingStatusToView(systemName, true);
		// This flag feeds isConnectedOrConnecting, so a row expanded while connecting already
		// offers disconnect.
		setSystemConnectingStatusToSystemObject(systemName, true);
	}
	
	/**
	 * Устанавливает отображение статуса соединения с указанной системой в SlidingMenu (показывает в UI:
	 * {@code "Отключить"} либо {@code"Подключить"}).
	 * @param systemName
	 * @param isConnect {@code true} - если указанная система является подключенной, иначе - отключенной 
	 * {@code false}).
	 */
	private void setSystemConnectingStatusToView(String systemName, boolean isConnect)
	{
		App.printDebugLogToConsole(TAG, "setSystemConnectingStatusToView() systems.size = " + systems.size());

		try
		{
			if (systems.get(systemName) == null)
				return;
			
			// The entry's number indexes the shared container; getChildAt returns null for an
			// index out of range, which ends the method here.
			View systemItemView = systemsLayout.getChildAt(systems.get(systemName).getNumber());

			if (systemItemView == null)
				return;

			// The connection sub-item exists only while the row is expanded, so collapsed rows are
			// skipped; showSystemItems sets the label from the entry's flags when it expands.
			if (systemItemView.findViewById(R.id.sm_main_system_connection) == null)
				return;
			
			TextView systemConnectionTextView = (TextView) systemItemView.findViewById(R.id.sm_main_system_connection).findViewById(R.id.sm_item_title);
			
			String conStatusText;
			
			// если система сейчас подключена, выводим соответствующий текст на кнопке подключения для возможного
			// отключения
			if (isConnect)
				conStatusText = resources.getString(R.string.sm_main_system_disconnect);
			else
				// иначе - текст кнопки подключение будет - собственно, "Подключить"
				conStatusText = resources.getString(R.string.sm_main_system_connect);

			App.printDebugLogToConsole(TAG, "setSystemConnectingStatusToView() isConnect = " + isConnect + ", conStatusText = " + conStatusText);

			systemConnectionTextView.setText(conStatusText);
			
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Вызывается при обнаружении соединения (связи) с определенной системой.
	 * @param systemName Имя системы.
	 */
	public void connectSystem(String systemName)
	{
		// The connecting flag is cleared and the connected flag set before the label changes, so
		// both the label and any later expansion show disconnect.
		setSystemConnectingStatusToSystemObject(systemName, false);
		setSystemConnectedStatusToSystemObject(systemName, true);
		setSystemConnectingStatusToView(systemName, true);
	}
	
	private void setSystemConnectingStatusToSystemObject(String systemName, boolean isConnect)
	{
		App.printDebugLogToConsole(TAG, "setSystemConnectingStatusToSystemObject() systemName = " + systemName);
		try
		{
			if (systems.get(systemName) == null)
				return;

			App.printDebugLogToConsole(TAG, "setSystemConnectingStatusToSystemObject() setIsConnect = " + isConnect + ", hash = " + systems.get(systemName).hashCode());

			systems.get(systemName).setIsConnecting(isConnect);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	private void setSystemConnectedStatusToSystemObject(String systemName, boolean isConnect)
	{
		App.printDebugLogToConsole(TAG, "setSystemConnectingStatusToSystemObject() systemName = " + systemName);
		try
		{
			if (systems.get(systemName) == null)
				return;

			App.printDebugLogToConsole(TAG, "setSystemConnectingStatusToSystemObject() setIsConnect = " + isConnect + ", hash = " + systems.get(systemName).hashCode());

			systems.get(systemName).setIsConnected(isConnect);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	public void disconnectSystem(String systemName)
	{
		App.printDebugLogToConsole(TAG, "disconnectSystem() setNeedToShowGateFailedNotification(true)");

		// Arms the gate-failure notification flag in the notification manager before the state is
		// cleared.
		MivoLinNotificationManager.setNeedToShowGateFailedNotification(true);
		
		setSystemConnectingStatusToSystemObject(systemName, false);
		setSystemConnectedStatusToSystemObject(systemName, false);
		setSystemConnectingStatusToView(systemName, false);
	}
	
	/**
	 * Chooses by the entry's isItemsShown flag; a name without an entry throws
	 * NullPointerException here.
	 */
	private void toggleSystemItems(String systemName)
	{
		if (systems.get(systemName).isItemsShown())
			hideSystemItems(systemName);
		else
			showSystemItems(systemName);
	}
	
	/**
	 * Expands a system row: highlights it, flips its arrow up, hides its divider and appends a
	 * newly inflated sub-item block to the entry's layout. Static so that toggleMenu can expand
	 * the connected system before opening.
	 */
	private static void showSystemItems(final String systemName)
	{
		if (mainActivity == null)
			return;
		systems.get(systemName).setIsItemsShown(true);
		
		if (systemsLayout == null)
			return;
		
		View clickedSystemItem = systemsLayout.getChildAt(systems.get(systemName).getNumber());
		clickedSystemItem.setBackgroundResource(R.drawable.sl_menu_pressed_bg);
		((ImageView)clickedSystemItem.findViewById(R.id.sm_item_img_right)).setImageDrawable(resources
				.getDrawable(R.drawable.arrow_top));
		clickedSystemItem.findViewById(R.id.sm_item_img_divider).setVisibility(View.GONE);
		
		// A new block is inflated on every expansion; hideSystemItems removes the last child of
		// the entry's layout, which is this block.
		View systemItem = mainActivity.getLayoutInflater().inflate(R.layout.sliding_menu_main_system, null, false);
		
		LinearLayout systemSubItemsLayout;
		
		systemSubItemsLayout = (LinearLayout)systemItem.findViewById(R.id.sm_main_system_security);
		// скрываем нижнюю границу пунктов меню (там тоже серая полоса)
		systemSubItemsLayout.removeViewAt(systemSubItemsLayout.getChildCount() - 1);
		
		systemSubItemsLayout = (LinearLayout)systemItem.findViewById(R.id.sm_main_system_ipcam);
		// The IP camera, events and charts sub-items are hidden; security, settings and connection
		// stay visible.
		systemSubItemsLayout.setVisibility(View.GONE);
		// скрываем нижнюю границу пунктов меню (там тоже серая полоса)
		systemSubItemsLayout.removeViewAt(systemSubItemsLayout.getChildCount() - 1);
		
		systemSubItemsLayout = (LinearLayout)systemItem.findViewById(R.id.sm_main_system_events);
		systemSubItemsLayout.setVisibility(View.GONE);
		// скрываем нижнюю границу пунктов меню (там тоже серая полоса)
		systemSubItemsLayout.removeViewAt(systemSubItemsLayout.getChildCount() - 1);
		
		systemSubItemsLayout = (LinearLayout)systemItem.findViewById(R.id.sm_main_system_charts);
		// скрываем нижнюю границу пунктов меню (там тоже серая полоса)
		systemSubItemsLayout.removeViewAt(systemSubItemsLayout.getChildCount() - 1);
		systemSubItemsLayout.setVisibility(View.GONE);
		
		systemSubItemsLayout = (LinearLayout)systemItem.findViewById(R.id.sm_main_system_settings);
		// скрываем нижнюю границу пунктов меню (там тоже серая полоса)
		systemSubItemsLayout.removeViewAt(systemSubItemsLayout.getChildCount() - 1);
		
		TextView securityTextView = (TextView)systemItem.findViewById(R.id.sm_main_system_security).findViewById(
				R.id.sm_item_title);
		TextView IPcamTextView = (TextView)systemItem.findViewById(R.id.sm_main_system_ipcam).findViewById(
				R.id.sm_item_title);
		TextView eventsTextView = (TextView)systemItem.findViewById(R.id.sm_main_system_events).findViewById(
				R.id.sm_item_title);
		TextView chartsTextView = (TextView)systemItem.findViewById(R.id.sm_main_system_charts).findViewById(
				R.id.sm_item_title);
		TextView settingsTextView = (TextView)systemItem.findViewById(R.id.sm_main_system_settings).findViewById(
				R.id.sm_item_title);
		TextView connectionTextView = (TextView)systemItem.findViewById(R.id.sm_main_system_connection).findViewById(
				R.id.sm_item_title);
		
		securityTextView.setText(resources.getString(R.string.sm_main_system_security));
		IPcamTextView.setText(resources.getString(R.string.sm_main_system_IPcam));
		eventsTextView.setText(resources.getString(R.string.sm_main_system_events));
		chartsTextView.setText(resources.getString(R.string.sm_main_system_charts));
		settingsTextView.setText(resources.getString(R.string.sm_main_system_settings));
		// Overwritten by the connect or disconnect label below whenever the entry exists.
		connectionTextView.setText(resources.getString(R.string.sm_main_system_settings));
		
		securityTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_normal));
		IPcamTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_normal));
		eventsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_normal));
		chartsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_normal));
		settingsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_normal));
		connectionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_normal));
		
		// Same pass-through conversion as in addSystem, giving the big padding dimension in whole
		// pixels as the left indent of each title.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimension(R.dimen.layout_padding_big), resources.getDisplayMetrics());
		securityTextView.setPadding(padding, 0, 0, 0);
		IPcamTextView.setPadding(padding, 0, 0, 0);
		eventsTextView.setPadding(padding, 0, 0, 0);
		chartsTextView.setPadding(padding, 0, 0, 0);
		settingsTextView.setPadding(padding, 0, 0, 0);
		connectionTextView.setPadding(padding, 0, 0, 0);

		if (systems.get(systemName) != null)
		{
			// Connected or still connecting both offer disconnect; otherwise the label is connect.
			if (systems.get(systemName).isConnectedOrConnecting())
				((TextView)systemItem.findViewById(R.id.sm_main_system_connection).findViewById(R.id.sm_item_title))
						.setText(resources.getString(R.string.sm_main_system_disconnect));
			else
				((TextView)systemItem.findViewById(R.id.sm_main_system_connection).findViewById(R.id.sm_item_title))
						.setText(resources.getString(R.string.sm_main_system_connect));
		}
		
		final View security = systemItem.findViewById(R.id.sm_main_system_security);
		final View ipcam = systemItem.findViewById(R.id.sm_main_system_ipcam);
		final View events = systemItem.findViewById(R.id.sm_main_system_events);
		final View charts = systemItem.findViewById(R.id.sm_main_system_charts);
		final View settings = systemItem.findViewById(R.id.sm_main_system_settings);
		final View connection = systemItem.findViewById(R.id.sm_main_system_connection);
		
		// Security is usable only outside demo mode for a security system that is already
		// connected, e.g. a system still connecting gets a disabled entry until
		// setSecurityStatusForSystem enables it.
		security.setEnabled(!isDemo && systems.get(systemName).isSecurity() && systems.get(systemName).isConnected() ? true : false);
		ipcam.setEnabled(false);
		events.setEnabled(false);
		charts.setEnabled(false);
		settings.setEnabled(!isDemo);
		connection.setEnabled(!isDemo);
		
		security.setBackgroundResource(R.drawable.sliding_menu_item_sub);
		ipcam.setBackgroundResource(R.drawable.sliding_menu_item_sub);
		events.setBackgroundResource(R.drawable.sliding_menu_item_sub);
		charts.setBackgroundResource(R.drawable.sliding_menu_item_sub);
		settings.setBackgroundResource(R.drawable.sliding_menu_item_sub);
		connection.setBackgroundResource(R.drawable.sliding_menu_item_sub);
		
		View.OnTouchListener listener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Every touch event resets all the other sub-items to the plain background, so at
				// most one sub-item shows pressed at a time.
				if (!v.equals(security))
					security.setBackgroundResource(R.drawable.sliding_menu_item_sub);
				if (!v.equals(ipcam))
					ipcam.setBackgroundResource(R.drawable.sliding_menu_item_sub);
				if (!v.equals(events))
					events.setBackgroundResource(R.drawable.sliding_menu_item_sub);
				if (!v.equals(charts))
					charts.setBackgroundResource(R.drawable.sliding_menu_item_sub);
				if (!v.equals(settings))
					settings.setBackgroundResource(R.drawable.sliding_menu_item_sub);
				if (!v.equals(connection))
					connection.setBackgroundResource(R.drawable.sliding_menu_item_sub);
				
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					v.setBackgroundResource(R.drawable.sliding_menu_item_sub);
					v.findViewById(R.id.item_main_ll).setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
				}
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.sl_menu_sub_pressed_bg);
					v.findViewById(R.id.item_main_ll).setPadding(paddingSmall, paddingSmall + 8, paddingSmall, paddingSmall);
				}
				
				return false;
				
			}
		};
		
		security.setOnTouchListener(listener);
		ipcam.setOnTouchListener(listener);
		events.setOnTouchListener(listener);
		charts.setOnTouchListener(listener);
		settings.setOnTouchListener(listener);
		connection.setOnTouchListener(listener);
		
		// Events and charts get no click listener; the IP camera one is set, but that row is
		// hidden and disabled.
		systemItem.findViewById(R.id.sm_main_system_security).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleMenu();
				security.setBackgroundResource(R.drawable.sliding_menu_item_sub);
				mainActivity.showSecurity(systemName);
			}
		});
		
		ipcam.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleMenu();
				ipcam.setBackgroundResource(R.drawable.sliding_menu_item_sub);
				mainActivity.showWebCamera();
			}
		});
		
		settings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleMenu();
				settings.setBackgroundResource(R.drawable.sliding_menu_item_sub);
				mainActivity.showSettingsSystem(systemName);
			}
		});
		
		connection.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				App.printDebugLogToConsole(TAG, "onClick() systemName = " + systemName + ", isConnectedOrConnecting = " +
						systems.get(systemName).isConnectedOrConnecting() + ", hash = " + systems.get(systemName).hashCode());

				toggleMenu();
				connection.setBackgroundResource(R.drawable.sliding_menu_item_sub);

				// The choice reads the flags at click time, not at expansion time, so it follows
				// any connect or disconnect callbacks that arrived in between.
				if (systems.get(systemName).isConnectedOrConnecting())
				{
					mainActivity.stopSystem(systemName);
				}
				else
				{
					mainActivity.onCommandFromMenuForSystemConnection(systemName);
				}

			}
		});
		
		// Appending keeps the block as the last child, which hideSystemItems relies on when it
		// removes it.
		systems.get(systemName).layout.addView(systemItem);
	}
	
	/**
	 * Reverses showSystemItems: flag cleared, row background, divider and down arrow restored, and
	 * the last child of the entry's layout removed. The flag is cleared even when the container is
	 * still null.
	 */
	private void hideSystemItems(String systemName)
	{
		systems.get(systemName).setIsItemsShown(false);
		
		if (systemsLayout == null)
			return;
		
		View clickedSystemItem = systemsLayout.getChildAt(systems.get(systemName).getNumber());
		clickedSystemItem.setBackgroundResource(R.drawable.sliding_menu_item);
		clickedSystemItem.findViewById(R.id.sm_item_img_divider).setVisibility(View.VISIBLE);
		((ImageView)clickedSystemItem.findViewById(R.id.sm_item_img_right)).setImageDrawable(resources
				.getDrawable(R.drawable.arrow_bottom));
		
		systems.get(systemName).layout.removeViewAt(systems.get(systemName).layout.getChildCount() - 1);
	}
	
	/**
	 * Скрывает, если нужно, меню (выезжающее).
	 */
	public static void hideMenu()
	{
		// Only closes: toggleMenu's pre-expansion step applies only when the menu is not showing.
		if (menuMain != null && menuMain.isMenuShowing())
			toggleMenu();
	}
	
	/**
	 * Определяет, показывается ли в данный момент меню (выезжающее).
	 * @return {@code true}, если меню показывается в данный момент или {@code false}.
	 */
	public static boolean isMenuShowing()
	{
		return (menuMain == null) ? false : menuMain.isMenuShowing();
	}
	
	/**
	 * Скрывает или показывает меню (выезжающее).
	 */
	public static void toggleMenu()
	{
		// When the menu is about to open and App reports a connected system name whose entry has
		// its sub-items hidden, that row is expanded first, so the menu opens with it expanded.
		if (menuMain != null)
		{
			if (!isMenuShowing() && !App.getConSystemName().equals("") && systems.get(App.getConSystemName()) != null)
				if (!systems.get(App.getConSystemName()).isItemsShown())
					showSystemItems(App.getConSystemName());
			
			menuMain.toggle();
		}
	}
	
	/**
	 * Opens and closes the menu at once, without slide animation or icon rotation, then restores
	 * the normal offset from resources.
	 */
	public static void showContent()
	{
		bNeedAnim = false;
		// Used as the screen width when no activity is set.
		int width = 3000;

		if (mainActivity != null)
		{
			width = mainActivity.getWindowManager().getDefaultDisplay().getWidth();
		}
		try
		{
			// With the offset one pixel less than the width, all but one pixel of the content
			// stays in view during the instant open.
			menuMain.setBehindOffset(width - 1);
			menuMain.showMenu(false);
			menuMain.showContent(false);
			menuMain.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}
		catch (NullPointerException e)
		{
			// A menu not yet built ends up in this catch; bNeedAnim is still set back below.
			e.printStackTrace();
		}

		bNeedAnim = true;
	}
	
	/**
	 * Per-system state: connection flags, whether the sub-items are shown, the row layout and its
	 * number. Its Handler is created with the entry, so it runs on the looper of the thread that
	 * called addSystem.
	 */
	private class SlidingMenuSystem
	{
		private String			name;
		private boolean			isSecurity;
		private boolean			isConnected;
		private boolean			isConnecting;
		private boolean			isItemsShown	= false;
		private LinearLayout	layout;
		/**
		 * Position of the row in the systems container, kept in step by the shift in removeSystem.
		 */
		private int				number;
		
		public SlidingMenuSystem(String name, boolean isSecurity, boolean isConnected, boolean isConnecting,
				int number)
		{
			this.name = name;
			this.isSecurity = isSecurity;
			this.isConnected = isConnected;
			this.isConnecting = isConnecting;
			this.number = number;
		}
		
		public String getName()
		{
			return name;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}
		
		public boolean isConnected()
		{
			return isConnected;
		}
		
		public void setIsConnected(boolean isConnected)
		{
			this.isConnected = isConnected;
		}
		
		public boolean isConnecting()
		{
			return isConnecting;
		}
		
		public void setIsConnecting(boolean isConnecting)
		{
			this.isConnecting = isConnecting;
		}

		public boolean isConnectedOrConnecting()
		{
			return isConnecting || isConnected;
		}

		public boolean isItemsShown()
		{
			return isItemsShown;
		}
		
		public void setIsItemsShown(boolean isItemsShown)
		{
			this.isItemsShown = isItemsShown;
		}
		
		public boolean isSecurity()
		{
			return isSecurity;
		}
		
		public void setIsSecurity(boolean isSecurity)
		{
			this.isSecurity = isSecurity;
		}
		
		public int getNumber()
		{
			return number;
		}
		
		public void setNumber(int number)
		{
			this.number = number;
		}
		
		public void setLayout(LinearLayout layout)
		{
			this.layout = layout;
		}
		
		/**
		 * Adds the row to the systems container of the menu as it stands when the handler runs (the
		 * menu may have been built anew since the thread found a container). If the row already has a
		 * parent, addView throws IllegalStateException, which is only printed. The activity is
		 * notified whether or not the add succeeded.
		 */
		public Handler	handlerAddSystem	= new Handler()
											{
												@Override
												public void handleMessage(Message msg)
												{
													try
													{
														// Re-read on every run and stored in the shared
														// field that the status and expand methods use.
														systemsLayout = (LinearLayout)mainActivity.findViewById(R.id.sm_main_systems);
														synchronized (systemsLayout)
														{
															systemsLayout.addView(layout);
														}
													}
													catch (NullPointerException e)
													{
														e.printStackTrace();
													}
													catch (IllegalStateException e)
													{
														e.printStackTrace();
													}
													
													try
													{
														// Called whether or not the row was attached.
														mainActivity.onSystemAdded();
													}
													catch (NullPointerException e)
													{
														App.addLog(TAG_LOG + " handlerAddSystem() " + "NullPointerException = " + e);
														e.printStackTrace();
													}
													
												}
											};

	}

	/**
	 * Restores the default background on the settings, voice, about and exit rows but the given
	 * one. Rows are looked up through the activity, so a missing activity ends the reset early.
	 */
	private static void setDefaultBgForNoSystemItems(MenuItems exceptionItem)
	{
		try
		{
			if (!exceptionItem.equals(MenuItems.Settings))
				mainActivity.findViewById(R.id.sm_main_settings).setBackgroundResource(R.drawable.sliding_menu_item);

			if (!exceptionItem.equals(MenuItems.Voice))
				mainActivity.findViewById(R.id.sm_main_voice).setBackgroundResource(R.drawable.sliding_menu_item);

			if (!exceptionItem.equals(MenuItems.About))
				mainActivity.findViewById(R.id.sm_main_about).setBackgroundResource(R.drawable.sliding_menu_item);

			if (!exceptionItem.equals(MenuItems.Exit))
				mainActivity.findViewById(R.id.sm_main_exit).setBackgroundResource(R.drawable.sliding_menu_item);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Names the menu's rows; setCurrentItem and setDefaultBgForNoSystemItems act only on Settings,
	 * Voice, About and Exit.
	 */
	private enum MenuItems
	{
		System,
		About,
		Settings,
		Voice,
		NetworkDevice,
		NetworkDeviceUdp,
		Exit
	}

	/**
	 * Resets the other fixed rows, then marks the chosen one with the pressed background and an 8
	 * px top margin on its title. Items without a case leave no row highlighted; any exception is
	 * logged and printed.
	 */
	private void setCurrentItem(MenuItems item)
	{
		LinearLayout menuItem = null;

		try
		{
			setDefaultBgForNoSystemItems(item);

			switch (item)
			{
				case Settings:
					menuItem = (LinearLayout)mainActivity.findViewById(R.id.sm_main_settings);
					break;
				case Voice:
					menuItem = (LinearLayout)mainActivity.findViewById(R.id.sm_main_voice);
					break;
				case About:
					menuItem = (LinearLayout)mainActivity.findViewById(R.id.sm_main_about);
					break;
				case Exit:
					menuItem = (LinearLayout)mainActivity.findViewById(R.id.sm_main_exit);
					break;
			}

			if (menuItem != null)
			{
                menuItem.setBackgroundResource(R.drawable.sl_menu_pressed_bg);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				lp.setMargins(0, 8, 0, 0);
				menuItem.findViewById(R.id.sm_item_title).setLayoutParams(lp);
			}
		}
		catch (Exception e)
	   {
			App.addLog(TAG_LOG + "setCurrentItem() Exception e = "+e);
		   e.printStackTrace();
	   }

	}

	/**
	 * Affects only an expanded row, as the security sub-item exists only then; otherwise nothing
	 * changes and the next expansion decides from the entry's flags.
	 */
	public static void setSecurityStatusForSystem(String systemName, boolean status)
	{
		if (systems == null || systems.get(systemName) == null || systemsLayout == null)
			return;

		View clickedSystemItem = systemsLayout.getChildAt(systems.get(systemName).getNumber());
		if (clickedSystemItem == null)
			return;

		if (clickedSystemItem.findViewById(R.id.sm_main_system_security) == null)
			return;

		clickedSystemItem.findViewById(R.id.sm_main_system_security).setEnabled(status);
	}
}
