/*
 * Splits one long code into ten edit fields of up to four characters each, separated by dash
 * labels, and joins them back with getSumText. Layout runs in two phases. The constructors add
 * only a sample field filled with wide letters and one divider, and their onSizeChanged callbacks
 * record the measured sizes. The divider's callback then rebuilds the view with all ten fields
 * sized to match. Filling a field moves focus forward, backspace at a field's start moves back,
 * and filling the last field calls the OnComplexEditTextFlushed callback that the hosting Context
 * must implement.
 */
package com.Mivolin.gui.viewitems.advanced;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.gui.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Это кастомный редактор, состоящий из кучи более простых редакторов на короткий текст.
 */
public class ComplexEditText extends LinearLayout {
	private static final String TAG = "1m_ComplexEditText";
	private static final String TAG_LOG = "ComplexEditText ";
	private final int PARTS_COUNT;
	private final int SYMBOL_MAX_COUNT;
	private final String DIVIDER;

	/**
	 * Pixel sizes measured from the sample field and the divider; they stay 0 until the first
	 * layout pass, and showAllPETs divides by their sum.
	 */
	private int iPETWidth;
	private int iPETHeight;
	private int iDividerWidth;

	PartEditText[] arrPETs; // массив, в котором хранятся все потомки
	private String sDefaultText;
	Context context;
	private float fTextSizeSP;
	private ColorStateList textColor;

	private OnComplexEditTextFlushed flushListener;

	public ComplexEditText(Context context) {
		super(context);
		PARTS_COUNT = 10;
		SYMBOL_MAX_COUNT = 4;
		DIVIDER = "-";

		iPETWidth = 0;
		iPETHeight = 0;
		iDividerWidth = 0;
		arrPETs = new PartEditText[PARTS_COUNT];
		this.context = context;
		fTextSizeSP = 20;
		sDefaultText = "";
		textColor = context.getResources().getColorStateList(R.color.text_dark);

		try {
			// The hosting Context must implement the callback; otherwise the failure is logged and
			// rethrown as a ClassCastException carrying the context's description.
			flushListener = (OnComplexEditTextFlushed) this.context;
		} catch (ClassCastException e) {
			App.addLog(TAG_LOG
					+ "ComplexEditText(Context mContext) ClassCastException = " + e);
			throw new ClassCastException(this.context.toString() + e);
		}

		addView(new PartEditText(this.context, -1));

		DividerTextView dividerText = new DividerTextView(this.context);
		dividerText.setText(DIVIDER);
		dividerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fTextSizeSP);
		addView(dividerText);
	}

	public ComplexEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		PARTS_COUNT = 10;
		SYMBOL_MAX_COUNT = 4;
		DIVIDER = "-";

		iPETWidth = 0;
		iPETHeight = 0;
		iDividerWidth = 0;
		arrPETs = new PartEditText[PARTS_COUNT];
		this.context = context;

		try {
			flushListener = (OnComplexEditTextFlushed) this.context;
		} catch (ClassCastException e) {
			App.addLog(TAG_LOG
					+ "ComplexEditText (Context mContext, AttributeSet attrs) ClassCastException = "
					+ e);
			throw new ClassCastException(this.context.toString() + e);
		}

		TypedArray a = this.context.obtainStyledAttributes(attrs,
				R.styleable.ComplexEditText);
		CharSequence text = a.getString(R.styleable.ComplexEditText_android_text);
		// With no hint the size is 20 sp; a hint that is not a number makes Float.valueOf throw
		// NumberFormatException.
		CharSequence hint = a
				.getString(R.styleable.ComplexEditText_android_hint);
		ColorStateList textColor = a
				.getColorStateList(R.styleable.ComplexEditText_android_textColor);
		// размер шрифта задаётся через hint, текст по умолчанию - через text
		Float fTextSize = Float.valueOf(hint == null ? "20" : hint.toString());
		String textToPetsTmp = (text == null) ? "" : text.toString();

		// These fields must be set before the sample field below is created, because the
		// PartEditText constructor reads the size and color.
		this.fTextSizeSP = fTextSize;
		this.sDefaultText = textToPetsTmp;
		this.textColor = (textColor != null) ? textColor
				: context.getResources().getColorStateList(R.color.text_dark);
		a.recycle();

		addView(new PartEditText(this.context, -1));
		DividerTextView dividerText = new DividerTextView(this.context);
		dividerText.setText(DIVIDER);
		dividerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fTextSize);
		dividerText.setTextColor(this.textColor);
		addView(dividerText);
	}

	/**
	 * Called by a field that reached four characters: parts 0 to 8 hand focus to the next field,
	 * and part 9 ends input through the flush callback. For example, PETFlushed(3) activates field
	 * 4.
	 */
	public void PETFlushed(int partNumber) {
		if (partNumber < PARTS_COUNT - 1) {
			arrPETs[partNumber + 1].activate();
		} else {
			flushListener.onComplexEditTextFlushed();
		}
	}

	public void PETBackspaced(int partNumber) {
		if (partNumber > 0) {
			arrPETs[partNumber - 1].activate();
		}
	}

	/**
	 * Runs from the divider's size change and needs the part and divider sizes already measured.
	 * Removing all views also drops the sample field and the DividerTextView.
	 */
	public void showAllPETs() {
		int sumPETWidth = iPETWidth + iDividerWidth;
		removeAllViews();

		int width = getWidth();
		// At least one column is used even when one part plus divider is wider than the width, so
		// i / cols never divides by zero. For example, width 1100 with a part of 180 and a divider
		// of 20 gives 5 columns and a first margin of 50.
		int cols = Math.max(1, width / sumPETWidth);
		int row = 0;

		for (int i = 0; i < PARTS_COUNT; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					iPETWidth, iPETHeight);
			int ml = (i == 0) ? (width - cols * sumPETWidth) / 2 : 0;
			// All views sit in one horizontal line, so wrapping is done with margins. With 5
			// columns of 200, part 5 gets a left margin of -1000, which pulls it back under part
			// 0. Row 1 then pushes it down by one part height plus 10.
			if (i / cols == row + 1) {
				// перенос на следующую строку
				ml = -cols * sumPETWidth;
				++row;
			}
			params.setMargins(ml, (iPETHeight + 10) * row, 0, 10);
			arrPETs[i] = new PartEditText(context, i);
			arrPETs[i].setLayoutParams(params);
			arrPETs[i].setGravity(Gravity.CENTER_HORIZONTAL);
			this.addView(arrPETs[i]);

			if (i != PARTS_COUNT - 1) {
				LinearLayout.LayoutParams divparams = new LinearLayout.LayoutParams(
						iDividerWidth, iPETHeight);
				divparams.setMargins(0, (iPETHeight + 10) * row, 0, 10);
				// A plain TextView rather than DividerTextView, so its size change does not call
				// showAllPETs again.
				TextView dividerText = new TextView(context);
				dividerText.setText(DIVIDER);
				dividerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fTextSizeSP);
				dividerText.setTextColor(textColor);
				dividerText.setGravity(Gravity.CENTER_VERTICAL);
				addView(dividerText, divparams);
			}
		}
		// Refills the fresh fields from sDefaultText; each full chunk fires that field's watcher,
		// so focus moves past every full field.
		setTextToPETs(sDefaultText, 0);

		final LinearLayout ll = this;
		// After 100 ms the timer thread cancels itself and posts the adding of one empty
		// wrap_content TextView, so the addView runs on the UI thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				final TextView dividerText = new TextView(context);
				dividerText.setText("");
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				dividerText.setLayoutParams(params);

				ll.post(new Runnable() {
					@Override
					public void run() {
						ll.addView(dividerText);
					}
				});
			}
		}, 100);
	}

	/**
	 * Every slot must already be filled by showAllPETs. Joins fields 0 to 9 in order and
	 * upper-cases the result, so "ab12" and "C" give "AB12C".
	 */
	public String getSumText() {
		String retval = "";
		for (int i = 0; i < PARTS_COUNT; i++)
			if (!arrPETs[i].getText().toString().equals(""))
				retval += arrPETs[i].getText().toString();

		return retval.toUpperCase();
	}

	/**
	 * Stores str as the new sDefaultText, clears the fields from startIndex on, then writes the
	 * text in four-character chunks starting at that field. For example, "ABCDEFGHIJ" from 0 gives
	 * "ABCD", "EFGH" and "IJ" in fields 0 to 2. Text past field 9 is dropped, and null slots are
	 * skipped.
	 */
	public void setTextToPETs(String str, int startIndex) {

		sDefaultText = str;

		for (int i = startIndex; i < PARTS_COUNT; i++)
			if (arrPETs[i] != null)
				arrPETs[i].setText("");

		if (!str.equals("")) {
			String tmpStr = "";
			for (int i = 0; i < sDefaultText.length(); i++) {
				tmpStr += sDefaultText.charAt(i);
				if (tmpStr.length() == SYMBOL_MAX_COUNT) {
					if (arrPETs[startIndex] != null)
						arrPETs[startIndex].setText(tmpStr);
					tmpStr = "";
					startIndex++;
					if (startIndex == arrPETs.length)
						break;
				}
			}
			startIndex = ((startIndex >= PARTS_COUNT) ? startIndex - 1
					: startIndex);

			if (!tmpStr.equals("") && arrPETs[startIndex] != null)
				arrPETs[startIndex].setText(tmpStr);

		}

	}

	private class PartEditText extends AppCompatEditText {
		private int iPartNumber;
		private String sOldValue;
		private PartEditText petThis;

		public PartEditText(Context context) {
			super(context);
		}

		public PartEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public PartEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public PartEditText(Context context, int partNumber) {
			super(context);
			this.petThis = this;

			this.setBackgroundResource(R.drawable.partedittext_bg);
			iPartNumber = partNumber;
			// Поле-образец заполняется самыми широкими символами, чтобы
			// по нему определить размер каждой части
			if (iPartNumber == -1) {
				String maxStr = "";
				for (int i = 0; i < SYMBOL_MAX_COUNT; i++)
					maxStr += "W";
				// Set before the watcher is added, so the sample text never calls PETFlushed with
				// -1.
				this.setText(maxStr);
			}

			this.setTextSize(TypedValue.COMPLEX_UNIT_SP, fTextSizeSP);
			this.setTextColor(textColor);

			addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable editable) {
					// Over five characters, as from a paste, the dash-free text is spread from
					// this field on. Four characters move focus onward. Five do too, and then the
					// old value is put back, which fires the watcher again at four.
					if (editable.length() > SYMBOL_MAX_COUNT + 1)
						setTextToPETs(editable.toString().replace("-", ""),
								iPartNumber);
					else {
						if (editable.length() > SYMBOL_MAX_COUNT - 1)
							PETFlushed(petThis.iPartNumber);
						if (editable.length() > SYMBOL_MAX_COUNT)
							petThis.setText(sOldValue);
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					sOldValue = petThis.getText().toString();
				}

				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
			});

			this.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Backspace with the cursor at position 0 moves to the previous field;
					// returning false still lets the field handle the key itself.
					if (petThis.getSelectionStart() == 0)
						if (keyCode == KeyEvent.KEYCODE_DEL
								&& event.getAction() == KeyEvent.ACTION_DOWN
								&& event.getNumber() == 0)
							PETBackspaced(petThis.iPartNumber);
					return false;
				}
			});

		}

		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			iPETWidth = this.getWidth();
			iPETHeight = this.getHeight();
			// Если последнее поле уже заполнено, ввод считается завершённым
			if (iPartNumber == PARTS_COUNT - 1
					&& this.getText().length() == SYMBOL_MAX_COUNT)
				flushListener.onComplexEditTextFlushed();
		}

		public void activate() {
			this.requestFocus();
			this.setSelection(this.getText().toString().length());
		}
	}

	private class DividerTextView extends AppCompatTextView {

		public DividerTextView(Context context) {
			super(context);
		}

		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Records the divider width, then rebuilds the whole view; any later size change of
			// this divider repeats the rebuild.
			iDividerWidth = this.getWidth();
			showAllPETs();
		}

	}

	public interface OnComplexEditTextFlushed {
		void onComplexEditTextFlushed();
	}
}
