/*
 * An input field for decimal numbers that rejects edits which would exceed a maximum value or
 * allow too many fraction digits, and rewrites the whole part with grouping separators as the user
 * types. DecimalInputFilter checks each proposed edit before it is applied, and DecimalTextWatcher
 * reformats the accepted text afterwards, keeping the cursor in place. Both read the shared
 * DecimalFormat for its separator symbols. Both step aside while forceSet or quickAdd is true. A
 * fraction length of zero switches the field to integer-only input.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import com.norlato.pt.AppStyleables;
import com.norlato.pt.ui.utils.TextWatcherAdapter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DecimalEditText extends FitbitEditText
{

	/**
	 * Compared against the parsed value of the whole proposed text, so a longer value such as
	 * 1000000 is refused.
	 */
	public static final double DEFAULT_MAXIMUM_VALUE = 999999.99;

	public static final int DEFAULT_FRACTAL_LENGTH = 2;

	private static final String SEPARATOR_REGEX = "\\";

	/**
	 * Uses the default locale, so its grouping and decimal separators decide which characters the
	 * filter and the watcher treat as separators.
	 */
	protected final DecimalFormat format = new DecimalFormat();

	protected int fractalLength = DEFAULT_FRACTAL_LENGTH;

	protected double maxValue = DEFAULT_MAXIMUM_VALUE;

	/**
	 * True only while setTextWithFormat runs, so the text it passes goes in without being filtered
	 * or regrouped.
	 */
	protected boolean forceSet;

	/**
	 * While true, the filter accepts every edit as is and the watcher does not regroup the text.
	 */
	protected boolean quickAdd;

	private static String[] clearEmptyStrings(String[] s)
	{
		List<String> buffer = new ArrayList<>();
		for (String str : s)
		{
			if (str.length() > 0)
				buffer.add(str);
		}

		return buffer.toArray(new String[buffer.size()]);
	}

	protected static String getFractalPart(String s, char separator)
	{
		int separatorPosition = s.indexOf(separator);
		// The separator is escaped so that a '.' is matched literally. Empty pieces are dropped,
		// so ".5" splits to just "5".
		String[] splited = clearEmptyStrings(s.split(SEPARATOR_REGEX + separator));
		// For "12.345" this returns "345", for ".5" it returns "5", and for "12" or "12." it
		// returns null because String.split drops the empty trailing piece.
		return separatorPosition != 0 && splited.length > 1
				? splited[1]
				: separatorPosition == 0 && splited.length > 0 ? splited[0] : null;
	}

	public DecimalEditText(Context context)
	{
		this(context, null);
	}

	public DecimalEditText(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public DecimalEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.NotificationSettingViewAttrs.DecimalEditText, defStyle, 0);
		// Reads the first attribute of the styleable, which defaults to true, so the field is
		// integer-only unless the layout turns it off.
		boolean integerOnly = typedArray.getBoolean(0, true);
		typedArray.recycle();

		init(integerOnly);
	}

	private void init(boolean integerOnly)
	{
		setFractalLength(integerOnly ? 0 : DEFAULT_FRACTAL_LENGTH);
		addFilters(new DecimalInputFilter());
		addTextChangedListener(new DecimalTextWatcher());
	}

	protected void addFilters(InputFilter... filter)
	{
		// The existing filters are kept ahead of the new ones, so any filters set earlier still
		// run first.
		InputFilter[] currentFilters = getFilters();
		InputFilter[] newFilters = new InputFilter[currentFilters.length + filter.length];
		System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
		System.arraycopy(filter, 0, newFilters, currentFilters.length, filter.length);

		setFilters(newFilters);
	}

	public void setTextWithFormat(CharSequence txt)
	{
		forceSet = true;
		setText(txt);
		forceSet = false;
	}

	public double getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(double maxValue)
	{
		this.maxValue = maxValue;
	}

	public int getFractalLength()
	{
		return fractalLength;
	}

	public void setFractalLength(int fractalLength)
	{
		// The key listener is cleared only when the mode changes between integer-only and decimal,
		// not when one non-zero length replaces another.
		if ((this.fractalLength == 0) != (fractalLength == 0))
		{
			setKeyListener(null); // remove current functional
		}

		this.fractalLength = fractalLength;

		if (fractalLength == 0)
		{
			//Set key listener to limit the keyboard to only supported characters
			setKeyListener(new IntegerKeyListener());
		}
		else
		{
			//Set key listener to limit the keyboard to only supported characters
			setKeyListener(new com.norlato.pt.ui.common.DecimalInputFilter());
		}
	}

	public class DecimalInputFilter implements InputFilter
	{
		/**
		 * Resolves the text used in place of a rejected input.
		 * @return the replaced destination text when the source is empty, otherwise an empty string
		 */
		private CharSequence resolveReplacement(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// Returning the source unchanged lets the edit through, which is what happens during a
			// quick add.
			CharSequence replacement = source;

			//During a quick add the source is kept unchanged.
			if (!quickAdd)
			{
				String srcString = String.valueOf(source.subSequence(start, end));
				// A deletion arrives as an empty source over a non-empty destination range.
				// Returning that range puts the deleted text back. Any other rejected edit is
				// replaced by nothing, so the typed characters are dropped.
				if (srcString.length() == 0
						&& dstart - dend != 0)
					replacement = dest.subSequence(dstart, dend);
				else
					replacement = "";
			}

			return replacement;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
				int dend)
		{
			CharSequence out = source;

			if (!forceSet && !quickAdd)
			{
				final String srcString = String.valueOf(source.subSequence(start, end));
				// Rebuilds the text as it would read after the edit, so the limits are checked on
				// the final value and not on the keystroke alone.
				final String result = (dest.subSequence(0, dstart) + srcString + dest.subSequence(dend, dest.length()));

				char decimalSeparator = format.getDecimalFormatSymbols().getDecimalSeparator();
				String calcValue = result.replace(String.valueOf(format.getDecimalFormatSymbols().getGroupingSeparator()), "");
				double value;
				try
				{
					// Empty text counts as 0 and is accepted, and getFractalPart returns null for
					// it.
					value = calcValue.length() == 0 ? 0 : format.parse(calcValue).doubleValue();
					if (value > getMaxValue())
					{
						out = resolveReplacement(source, start, end, dest, dstart, dend);
					}
					else
					{
						// Check if the fractal part is correct
						String fractal = getFractalPart(calcValue, decimalSeparator);
						// With a fraction length of 2, typing "4" after "1.23" gives "1.234",
						// whose fraction "234" is too long, so the keystroke is dropped.
						if (fractal != null && fractal.length() > getFractalLength())
						{
							out = resolveReplacement(source, start, end, dest, dstart, dend);
						}
					}
				}
				catch (ParseException e)
				{
					// A lone decimal separator does not parse, but it is still let through so that
					// a value can be started with it.
					if (!calcValue.equals(String.valueOf(decimalSeparator)))
					{
						out = resolveReplacement(source, start, end, dest, dstart, dend);
					}
				}
			}
			return out;
		}
	}

	public class DecimalTextWatcher extends TextWatcherAdapter
	{
		private int cursorPos;
		private boolean updating;

		//Index in string which is meant to be deleted
		private int deletedSeparatorIndex = -1;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			if (updating || forceSet || quickAdd)
				return;

			//Save the position of the cursor
			cursorPos = start + after;

			//If one, single character was about to be deleted
			if (count == 1 && after == 0)
			{
				//Get the character about to be deleted
				char charToDelete = s.charAt(start);
				char groupSeparator = format.getDecimalFormatSymbols().getGroupingSeparator();

				//Check if grouping separator about to be deleted
				if (charToDelete == groupSeparator && getSelectionStart() == start + 1)
				{
					// For "1,234" with the cursor after the comma, backspace deletes the comma at
					// index 1. Index 0, the "1", is then marked, and the text becomes "234".
					deletedSeparatorIndex = start - 1;
				}
				else
				{
					deletedSeparatorIndex = -1;
				}
			}
			else
			{
				deletedSeparatorIndex = -1;
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (updating || forceSet || quickAdd)
				return;

			// setText below fires this watcher again. The flag makes that nested call return at
			// once.
			updating = true;
			try
			{
				char groupSeparator = format.getDecimalFormatSymbols().getGroupingSeparator();
				char decimalSeparator = format.getDecimalFormatSymbols().getDecimalSeparator();

				//Read all characters except grouping separators and the character meant to be deleted
				StringBuilder sb = new StringBuilder(s.length());
				int decimalSeparatorIndex = -1;
				// Scans from right to left so that a recorded decimal separator index can be
				// shifted left each time a character before it is skipped. The cursor is pulled
				// back the same way for each skipped character before it.
				for (int i = s.length() - 1; i >= 0; i--)
				{
					char charAt = s.charAt(i);
					if (i != deletedSeparatorIndex && charAt != groupSeparator)
					{
						sb.append(charAt);
						if (charAt == decimalSeparator)
						{
							decimalSeparatorIndex = i;
						}
					}
					else
					{
						if (cursorPos > i)
							cursorPos--;

						if (decimalSeparatorIndex != -1 && decimalSeparatorIndex > i)
							decimalSeparatorIndex--;
					}
				}

				String original = sb.reverse().toString();
				String wholeString = decimalSeparatorIndex != -1 ? original.substring(0, decimalSeparatorIndex) : original;
				String separator = decimalSeparatorIndex != -1 ? String.valueOf(decimalSeparator) : "";
				String fractionalString = decimalSeparatorIndex != -1 ? original.substring(decimalSeparatorIndex + 1) : "";

				//Remove leading 0's from wholeString
				int indexOfLeadingZero = 0;
				// Strips leading zeros but always keeps the last digit, so "007" becomes "7" and
				// "0" stays "0".
				while (indexOfLeadingZero + 1 < wholeString.length() && wholeString.charAt(indexOfLeadingZero) == '0')
				{
					if (cursorPos > indexOfLeadingZero)
						cursorPos--;

					indexOfLeadingZero++;
				}
				wholeString = wholeString.substring(indexOfLeadingZero);

				//Use DecimalFormat to format the whole part of the string
				String recreatedWholeString = format.format(format.parse(wholeString));

				//recreatedWholeString is likely longer than wholeString, so increase cursorPos to take into account grouping separators that DecimalFormat inserts
				for (int i = recreatedWholeString.length() - 1, j = wholeString.length() - 1; i >= 0 && j >= 0; i--)
				{
					// Walks both strings from the right. Each character that is not in the
					// original is an inserted grouping separator. It moves the cursor right only
					// if it lies before the cursor. With en-US symbols, "1234" with the cursor at
					// 4 becomes "1,234" with the cursor at 5.
					if (recreatedWholeString.charAt(i) == wholeString.charAt(j))
						j--;
					else if (cursorPos > j + 1)
						cursorPos++;
				}

				//Reassemble 
				final String output = recreatedWholeString + separator + fractionalString;
				setText(output);

				//Set the cursor position, but ensure that it does not exceed the string length
				if (cursorPos != -1 && output.length() > 0)
					setSelection(Math.min(cursorPos, output.length()));
			}
			catch (ParseException e)
			{
				// An empty whole part, as in ".5", fails to parse, so the text is left as the user
				// typed it.
				e.printStackTrace();
			}
			catch (IndexOutOfBoundsException e)
			{
				setSelection(0);
				e.printStackTrace();
			}
			finally
			{
				updating = false;
			}
		}
	}
}
