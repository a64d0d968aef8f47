/*
 * Holds one on-screen money entry, in cents, entirely in static state, with three modes. Sprite
 * mode steps through a sorted list of allowed values with left and right, edit mode lets digit
 * keys overwrite single digits under a blinking cursor, and text mode shows the value plainly.
 * init sets the list, box and colours, and setFont and setSprites must also be called before
 * paint. setMode clamps the value to the list's range on entering sprite or text mode, so
 * finishAndGetValue returns a clamped value; editText is reformatted after each change and is what
 * paint draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ValueInput
{
	private static ValueInput instance;

	private static BitmapFont font;

	private static SpriteSheet sprites;
	private static int mode;
	private static int leftFrame, rightFrame;
	private static int width, height, x, y;
	private static int spriteWidth, spriteHeight;

	private static int[] values;
	private static int digitCount;
	private static int cursor;
	private static int value;

	private static boolean blink;

	private static int normalColor, editColor, cursorColor;

	/**
	 * Text drawn by paint, rebuilt by formatValueText or formatEditText after each value change.
	 */
	private static StringBuffer editText = new StringBuffer (10); 
	
	// set when the value jumps to a bound; the edit box is then filled once in the cursor color
	private static boolean needsRedraw = false; 
	
	private ValueInput ()
	{
	}

	public final static int getFirstValue ()
	{
		return values[0];  
	}

	public final static int getLastValue ()
	{
		return values[values.length - 1];  
	}

	public final static ValueInput getInstance ()
	{
		// All state is static; the instance only gives access to getMode.
		if (instance == null) instance = new ValueInput ();
		
		return instance; 
	}

	public static final void setFont (BitmapFont font)
	{
		ValueInput.font = font;
	}

	/**
	 * Jumps to the lowest allowed value in edit layout and makes the next paint fill the box once
	 * in the cursor colour.
	 */
	public static final void setToFirst ()
	{
		value = values[0]; 
		formatEditText (); 
		needsRedraw = true;
	}
	
	public static final void setToLast ()
	{
		value = values[values.length - 1]; 
		formatEditText (); 
		needsRedraw = true;
	}

	public static final void setSprites (SpriteSheet sprites, int leftFrame, int rightFrame)
	{
		ValueInput.sprites = sprites;

		ValueInput.leftFrame = leftFrame; 
		ValueInput.rightFrame = rightFrame; 
		
		// The frame size is measured on the left frame only; paint places the right frame using
		// the same width.
		ValueInput.sprites.frameIndex = leftFrame; 
		
		spriteWidth = ValueInput.sprites.getFrameWidth ();
		spriteHeight = ValueInput.sprites.getFrameHeight (); 
	}

	public static final void init (int[] values, int value,
			int x, int y, int width, int height,
			int normalColor, int editColor, int cursorColor)
	{
		ValueInput.width = width;
		ValueInput.height = height;
		
		ValueInput.x = x; 
		ValueInput.y = y;
		
		ValueInput.values = values;

		ValueInput.normalColor = normalColor;
		ValueInput.editColor = editColor;
		ValueInput.cursorColor = cursorColor;
		
		ValueInput.value = value; 
		
		// '$', the decimal point and two cents digits, plus one per digit of the largest value
		digitCount = 3; 
		// Example: a largest value of 10000 gives digitCount 3 + 4 = 7, the length of "$100.00".
		for (int temp = ValueInput.values [ValueInput.values.length - 1]; temp >= 10; temp /= 10, digitCount++); 
		
		setMode (VALUE_TEXT); 
	}

	public static final void setMode (int mode)
	{
		ValueInput.mode = mode;
		
		if (ValueInput.mode == VALUE_SPRITES || ValueInput.mode == VALUE_TEXT)
		{
			// Values outside the first and last entries are clamped, so the list must be non-empty
			// and sorted ascending.
			if (value < values [0])
			{
				value = values [0]; 
			}
			else if (value > values [values.length-1])
			{
				value = values [values.length-1]; 
			}
			formatValueText (); 
		}
		else if (ValueInput.mode == VALUE_EDIT)
		{
			formatEditText (); 

			// The cursor starts on the first non-space character after '$'; for "$  0.50" that is
			// index 3.
			cursor = 1; 
			while (editText.charAt (cursor) == ' ') cursor++; 
		}
	}

	public final int getMode ()
	{
		return mode;
	}

	public static final int finishAndGetValue ()
	{
		setMode (VALUE_SPRITES);
		
		return value; 
	}

	public static final int getValue ()
	{
		return value;
	}

	public static final void paint (Graphics g)
	{
		int fontX = x + (width - font.getWidth (editText, false)) / 2; 
	
		if (mode == VALUE_SPRITES)
		{
			g.setColor (normalColor);
			g.fillRect (x, y, width, height);

			sprites.frameIndex = leftFrame; 
			sprites.drawFrame (x + 1, y + (height - spriteHeight) / 2, g); 
			
			sprites.frameIndex = rightFrame; 
			sprites.drawFrame (x + width - spriteWidth - 1, y + (height - spriteHeight) / 2, g); 
		}
		else if (mode == VALUE_EDIT)
		{

			// blink flips on each paint call, so the cursor flashes at the paint rate.
			blink = !blink; 
			// if we need to redraw, use cursor color, else use regular color
			if (needsRedraw) {
				g.setColor (cursorColor);
				needsRedraw = false;
			}
			else {
				g.setColor (editColor);
			}
		
			g.fillRect (x, y, width, height);
			
			if (blink)
			{
				int cursorX = fontX ;  
				// The cursor box starts after the widths of all characters before it and is as
				// wide as the character under it.
				for (int i = 0; i < cursor; i++) 
				{
					cursorX += font.getCharWidth (editText.charAt (i), false);
				}
				
				g.setColor (cursorColor); 
				g.fillRect (cursorX, y, font.getCharWidth (editText.charAt (cursor), false), height);
			}
		}
		else
		{
			g.setColor (normalColor);
			g.fillRect (x, y, width, height);

			// Text mode draws the text left-aligned, one pixel inside the box, instead of centred.
			fontX = x + 1; 
		}
		
		font.drawText (editText, false, fontX, y + (height - font.height)/2, 0, g);
	}

	public static final void handleKey (int keyCode)
	{
		if (mode == VALUE_SPRITES)
		{
			switch (keyCode)
			{
				case KEY_RIGHT:
				case KEY_NUM6:
					// smallest value above the current one
					int temp1 = 0; 
					// Scanning down keeps the lowest index above the value. If none is larger,
					// temp1 stays 0 and the value wraps to the first entry: {100, 200, 500} at 500
					// goes to 100.
					for (int i = values.length - 1; i >= 0; i--)
					{
						if (values[i] > value) temp1 = i; 
					}
					value = values [temp1]; 					
					formatValueText (); 
					break; 

				case KEY_LEFT:
				case KEY_NUM4:
					// largest value below the current one
					int temp2 = values.length - 1;
					// With nothing smaller, temp2 stays at the end and the value wraps to the last
					// entry.
					for (int i = 0; i < values.length; i++)
					{
						if (values[i] < value) temp2 = i; 
					}
					value = values [temp2]; 
					formatValueText (); 
					break; 
			}
		}
		else if (mode == VALUE_EDIT)
		{
			if (keyCode == KEY_LEFT)
			{
				// The cursor moves between index 1 and digitCount - 1, stepping over the decimal
				// point.
				if (cursor > 1) cursor--; 
				if (editText.charAt (cursor) == '.') cursor--; 
			}
			else if (keyCode == KEY_RIGHT)
			{
				if (cursor < digitCount - 1) cursor++;
				if (editText.charAt (cursor) == '.') cursor++; 
			}
			else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			{
				if (cursor < digitCount)
				{
					// power of ten of the digit under the cursor, skipping the decimal point
					int pow = digitCount - cursor - 1;
					// Example with digitCount 7 and "$100.00": cursor 1 gives pow 5, reduced to 4,
					// the 10^4 cents digit; cursor 5 gives pow 1, tens of cents.
					if (pow > 2) pow--; 
					
					// the last cents digit only takes 0 or 5
					int pressedValue = keyCode - Canvas.KEY_NUM0; 
					if (cursor == digitCount - 1) pressedValue = 5 * (pressedValue / 5); 
				
					// The old digit at that power is replaced by the pressed one, with no range
					// check until setMode. Example: value 10000, cursor 2, key 5 gives pow 3 and
					// old digit 0, so the value grows by 5000 to 15000, shown as "$150.00".
					int currentValue = value;  
					for (int i = 0; i < pow; i++) currentValue /= 10;
					currentValue %= 10; 
					
					for (int i = 0; i < pow; i++)
					{
						currentValue *= 10;
						pressedValue *= 10;	
					}
					
					value += pressedValue - currentValue; 			
					
					if (cursor < digitCount - 1) cursor++; 
					if (editText.charAt (cursor) == '.') cursor++; 
				
					formatEditText ();
				}
			}
		}
	}

	/**
	 * Example: 1250 gives "$12.50", and 500 gives "$5" because whole amounts drop the cents. 5 is
	 * padded to "$005" and shown as "$0.05".
	 */
	private static void formatValueText ()
	{
		editText.setLength (0);
		editText.append('$').append (value);  

		while (editText.length () < 4)
		{
			editText.insert (1, '0');
		}
		if ((value % 100) != 0) editText.insert (editText.length () - 2, '.');
		else editText.setLength (editText.length () - 2);
	}

	/**
	 * Always shows the cents and pads with spaces after '$' to digitCount characters, so each
	 * digit keeps a fixed position for the cursor.
	 */
	private static void formatEditText ()
	{
		editText.setLength (0);
		editText.append ('$').append (value); 

		while (editText.length () < 4)
		{
			editText.insert (1, '0');
		}
		editText.insert (editText.length () - 2, '.');

		while (editText.length () < digitCount)
		{
			editText.insert (1, ' ');
		}
	}

	// raw key codes of the left and right keys
	private final static int KEY_LEFT = -3;
	private final static int KEY_RIGHT = -4;

	private final static int KEY_NUM4 = Canvas.KEY_NUM4;
	private final static int KEY_NUM6 = Canvas.KEY_NUM6;
	
	public static final int VALUE_SPRITES = 0; 
	public static final int VALUE_EDIT    = 1; 
	public static final int VALUE_TEXT    = 2; 
}
