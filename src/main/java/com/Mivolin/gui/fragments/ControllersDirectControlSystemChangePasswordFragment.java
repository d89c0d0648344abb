/*
 * Lets the user change the password of a system given by name in the fragment arguments. The
 * system is looked up once when the view is created. If it is missing, an error toast is shown and
 * the password fields and name label are left unset, so later password actions return early. A
 * submit comes from the button or from the Done key on the new-password field. The old password is
 * turned into a secret key and compared byte for byte with the system's stored key. Next the new
 * password's format is checked, and on success the manager changes the password and the fragment
 * closes. Checkboxes switch each field between masked and plain text, and the scroll offset is
 * saved and restored across pause and resume.
 */
package com.Mivolin.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.controllers.systems.ControllersSystemsManager;
import com.Mivolin.gui.R;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.security.Security;
import com.Mivolin.utils.PasswordHelper;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class ControllersDirectControlSystemChangePasswordFragment extends Fragment
{
    private static final String TAG = "1m_cSystemChangePasswordFragment";            // имя класса для логов
    private static final String TAG_LOG = "cSystemChangePasswordFragment ";          // tag для логов

    /**
     * Assigned in initInnerObjects.
     */
    private ControllersDirectControlSystemChangePasswordFragment thisFragment; // содержит текущий фрагмент
    private RelativeLayout butSetPassword; // кнопка сохранить изменения
    private CheckBox chbShowOldPassword;
    private CheckBox chbShowNewPassword;
    private EditText etOldPassword;
    private EditText etNewPassword;
    /**
     * Set once in initInnerObjects and may be null; most methods check this before acting.
     */
    private ControllersSystem system; // содержит редактируемую систему
    private ScrollView svContainer;
    private int prevScrollPosition;

    // внешние методы

    public static ControllersDirectControlSystemChangePasswordFragment newInstance(String systemName)
    {
        // The system is identified by name, not ID; getSystem resolves the name through the
        // systems manager.
        Bundle arguments = createArguments(systemName);
        ControllersDirectControlSystemChangePasswordFragment myFragment =
                new ControllersDirectControlSystemChangePasswordFragment();
        myFragment.setArguments(arguments);
        return myFragment;
    }

    private static Bundle createArguments(String systemName)
    {
        Bundle arguments = new Bundle();
        // Same key as read back in getSystemNameFromArguments.
        arguments.putString("direct_control_system", systemName);
        return arguments;
    }

    // методы жизненного цикла фрагмента

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        App.printDebugLogToConsole(TAG, "onCreateView() ");
        initInnerObjects();

        View fragmentView = inflater.inflate(R.layout.controllers_direct_control_system_change_password_fragment, container, false);
        createViewObjects(fragmentView); // создание и подготовка всех объектов находящихся на фрагменте
        setViewObjectsListeners(); // установка для созданных объектов всех слушателей

        return fragmentView;
    }

    private void initInnerObjects()
    {
        thisFragment = this;
        system = getSystem();
    }

    // получает систему из аргументов
    private ControllersSystem getSystem()
    {
        String systemName = getSystemNameFromArguments();
        ControllersSystem system =
                ControllersSystemsManager.getInstance(App.getContext()).getSystemByName(systemName);

        // A missing system is logged and reported with a toast, but null is still returned, and
        // each init and action method checks for it.
        if (system == null)
        {
            String errorMsg = App.getContext().getResources().getString(R.string.controllers_system_param_system_absent);
            App.addLog(TAG_LOG + "getSystem() " + errorMsg + ", systemName = " + systemName);
            MivoLinNotificationManager.showErrToast(App.getContext(), errorMsg);
        }

        return system;
    }

    // получает systemName из аргументов фрагмента
    private String getSystemNameFromArguments()
    {
        // Requires arguments set through newInstance; without them getArguments() is null and this
        // call fails.
        return getArguments().getString("direct_control_system");
    }

    // методы создания всех объектов

    private void createViewObjects(View fragmentView)
    {
        this.butSetPassword = (RelativeLayout) fragmentView.
                findViewById(R.id.direct_control_system_change_password_set_password);
        this.chbShowOldPassword = (CheckBox) fragmentView.
                findViewById(R.id.chb_direct_control_system_change_password_old_password);
        this.chbShowNewPassword = (CheckBox) fragmentView.
                findViewById(R.id.chb_direct_control_system_change_password_new_password);

        initScrollView(fragmentView);
        initEditOldPassword(fragmentView);
        initEditNewPassword(fragmentView);
        initTextViewSystemName(fragmentView);
    }

    private void initScrollView(View fragmentView)
    {
        svContainer = (ScrollView) fragmentView.findViewById(R.id.controllers_direct_control_system_change_password_scroll_view);
    }

    private void initEditOldPassword(View fragmentView)
    {
        // Without a system the field stays null, which makes trySetNewPassword return at its first
        // check.
        if (system == null)
        {
            return;
        }

        etOldPassword = (EditText) fragmentView.
                findViewById(R.id.et_direct_control_system_change_password_old_password);
        etOldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Opening the keyboard on each focus gain is what the focus resets in
                    // trySetNewPassword and onResume depend on.
                    showSoftKeyboard(v);
                }
            }
        });
        etOldPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Done on the old-password field only moves focus to the new-password field.
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    etNewPassword.requestFocus();
                }

                return false;
            }
        });
    }

    private void initEditNewPassword(View fragmentView)
    {
        if (system == null)
        {
            return;
        }

        etNewPassword = (EditText) fragmentView.
                findViewById(R.id.et_direct_control_system_change_password_new_password);
        etNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    showSoftKeyboard(v);
                }
            }
        });

        etNewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Done on the new-password field submits the same way the button does.
                    trySetNewPassword();
                }

                return false;
            }
        });
    }

    // показывает программную клавиатуру
    private void showSoftKeyboard(View view)
    {
        FragmentActivity activity = getActivity();
        // SHOW_IMPLICIT asks for the keyboard as an implicit request, not a forced one.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void initTextViewSystemName(View fragmentView)
    {
        if (system == null)
        {
            return;
        }

        // The label is filled only when the system was found; otherwise it keeps its layout text.
        String systemName = system.getName();

        TextView tvSystemName = (TextView) fragmentView.
                findViewById(R.id.controllers_direct_control_system_parameters_system_name);
        tvSystemName.setText(systemName);
    }

    // методы установки слушателей

    private void setViewObjectsListeners()
    {
        setButSetPasswordOnClickListener();
        setChbOldPasswordOnCheckedChangeListener();
        setChbNewPasswordOnCheckedChangeListener();
    }

    private void setButSetPasswordOnClickListener()
    {
        butSetPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                App.printDebugLogToConsole(TAG, "setButSetPasswordOnClickListener() ");
                trySetNewPassword();
            }
        });
    }

    // пытается изменить пароль
    private void trySetNewPassword()
    {
        App.printDebugLogToConsole(TAG, "trySetNewPassword() ");
        // Both fields are null when the system was not found, so nothing is checked or changed
        // then.
        if (etOldPassword == null || etNewPassword == null)
        {
            return;
        }

        // проверка совпадения старого пароля с хранимым для текущей системы
        String oldPassword = etOldPassword.getText().toString();
        // The old password is checked first, and the new password's format is checked only after
        // the old one matches. So a wrong old password is reported even when the new one is
        // malformed.
        if (isOldPasswordRight(oldPassword))
        {
            // старый пароль правильный
            String password = etNewPassword.getText().toString();
            if (PasswordHelper.isPasswordFormatCorrect(password))
            {
                // новый пароль правильный, меняем пароль системы
                setNewPassword(password);
            } else
            {
                // новый пароль не верен
                String errorMsg = App.getContext().getResources().getString(
                        R.string.controllers_system_param_change_password_dialog_new_password_format_failed);
                MivoLinNotificationManager.showErrToast(App.getContext(), errorMsg);

                // сбрасываем и снова устанавливаем фокус на новый пароль
                butSetPassword.requestFocus();
                etNewPassword.requestFocus();
            }
        } else
        {
            // старый пароль не верен
            String errorMsg = App.getContext().getResources().getString(
                    R.string.controllers_system_param_change_password_dialog_old_password_failed);
            // No password change happens on this path; the user stays on the screen.
            MivoLinNotificationManager.showErrToast(App.getContext(), errorMsg);

            // сбрасываем и снова устанавливаем фокус на старый пароль
            butSetPassword.requestFocus();
            etOldPassword.requestFocus();
        }
    }

    // проверка совпадения старого пароля с хранимым для текущей системы
    private boolean isOldPasswordRight(String oldPassword)
    {
        // Without a system there is no stored key to compare, so the old password counts as wrong.
        if (system == null)
        {
            return false;
        }

        // генерация секретного ключа по паролю
        SecretKey secretKey = null;
        try
        {
            // The typed password is turned into a key. If that throws IOException the key stays
            // null, and the check below returns false.
            secretKey = Security.generateSecretKeyForDirectControl(oldPassword);
        } catch (IOException e)
        {
            e.printStackTrace();
            App.addLog(TAG_LOG + "isOldPasswordRight() Exception = " + e);
        }

        // сравнение генерированного ключа с хранимым ключом для данной системы
        return (secretKey != null) && Arrays.equals(system.getSecretKey().getEncoded(), secretKey.getEncoded());
    }

    // изменяет пароль системы
    private void setNewPassword(String newPassword)
    {
        // After the manager changes the password by system ID, a back press on the activity closes
        // this fragment.
        if (system == null)
        {
            return;
        }

        // меняем пароль системы
        ControllersSystemsManager.getInstance(App.getContext()).
                changeSystemPassword(system.getId(), newPassword);

        // закрываем текущий фрагмент
        getActivity().onBackPressed();
    }

    private void setChbOldPasswordOnCheckedChangeListener()
    {
        chbShowOldPassword.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Checked shows the old password in plain text; unchecked masks it.
                        showOrHidePassword(etOldPassword, isChecked);
                    }
                });
    }

    private void setChbNewPasswordOnCheckedChangeListener()
    {
        chbShowNewPassword.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                       showOrHidePassword(etNewPassword, isChecked);
                    }
                });
    }

    // показывает или скрывает пароль
    private void showOrHidePassword(EditText etPassword, boolean isShow)
    {
        // The fields are null when the system was missing, so toggling a checkbox then does
        // nothing.
        if (etPassword == null)
        {
            return;
        }

        if (isShow)
        {
            // Plain text input class with no variation, so the characters are visible.
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else
        {
            // Adding the password variation masks the characters.
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Puts the cursor back at the end of the text after the input type changes.
        etPassword.setSelection(etPassword.getText().length());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setScrollViewToPrevPosition();
        // Focusing the old-password field on resume fires its focus listener, which opens the
        // keyboard.
        if (etOldPassword != null)
        {
            etOldPassword.requestFocus();
        }
    }

    // меняет положение контейнера на предыдущее
    private void setScrollViewToPrevPosition()
    {
        // If restoring the saved offset throws, the view scrolls back to the top.
        if (svContainer == null) return;
        try
        {
            svContainer.scrollTo(0, prevScrollPosition);
        } catch (Exception ex)
        {
            svContainer.scrollTo(0, 0);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved so the scroll offset survives the pause and is reapplied in onResume; it is 0 when
        // there is no scroll view.
        prevScrollPosition = (svContainer == null) ? 0 : svContainer.getScrollY();
    }
}
