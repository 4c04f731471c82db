package naja.awt;

import java.awt.Color;

/**
 * Immutable. The packed value always has alpha 0xFF.
 */
public final class ColorSpec
{

public static final ColorSpec LIGHT_GRAY	= new ColorSpec(192,192,192);
public static final ColorSpec GRAY			= new ColorSpec(128,128,128);
public static final ColorSpec DARK_GRAY		= new ColorSpec( 64, 64, 64);
public static final ColorSpec BLACK			= new ColorSpec(  0,  0,  0);
public static final ColorSpec RED			= new ColorSpec(255,  0,  0);
public static final ColorSpec PINK			= new ColorSpec(255,175,175);
public static final ColorSpec ORANGE		= new ColorSpec(255,200,  0);
public static final ColorSpec YELLOW		= new ColorSpec(255,255,  0);
public static final ColorSpec GREEN			= new ColorSpec(  0,255,  0);
public static final ColorSpec MAGENTA		= new ColorSpec(255,  0,255);
public static final ColorSpec CYAN			= new ColorSpec(  0,255,255);
public static final ColorSpec BLUE			= new ColorSpec(  0,  0,255);
public static final ColorSpec WHITE			= new ColorSpec(255,255,255);

// Palette names the style sheets blend with; each stands for one of the colours above.
public static final ColorSpec DEFAULT		= WHITE;
public static final ColorSpec PLAIN			= BLACK;
public static final ColorSpec BASE			= BLACK;
public static final ColorSpec base			= WHITE;
public static final ColorSpec MIXER			= WHITE;
public static final ColorSpec mixer			= WHITE;
public static final ColorSpec PAPER			= WHITE;
public static final ColorSpec HIGHLIGHT		= WHITE;
public static final ColorSpec LIGHT			= WHITE;
public static final ColorSpec TOP			= WHITE;
public static final ColorSpec ROOT			= WHITE;
public static final ColorSpec ALPHA			= WHITE;
public static final ColorSpec SHADE			= BLACK;
public static final ColorSpec shade			= BLACK;
public static final ColorSpec DARK			= BLACK;
public static final ColorSpec SHADOW		= BLACK;
public static final ColorSpec BOTTOM		= BLACK;
public static final ColorSpec ORIGIN		= BLACK;
public static final ColorSpec CONTRAST		= BLACK;
public static final ColorSpec PRIMARY		= BLACK;
public static final ColorSpec FALLBACK		= BLACK;
public static final ColorSpec FADE			= LIGHT_GRAY;
public static final ColorSpec ECHO			= LIGHT_GRAY;
public static final ColorSpec MUTED			= LIGHT_GRAY;
public static final ColorSpec PANEL_FILL	= LIGHT_GRAY;
public static final ColorSpec MID			= GRAY;
public static final ColorSpec MIDDLE		= GRAY;
public static final ColorSpec NEUTRAL		= GRAY;
public static final ColorSpec SECONDARY		= GRAY;
public static final ColorSpec focusFill		= GRAY;
public static final ColorSpec TEXT			= DARK_GRAY;
public static final ColorSpec HIGH			= DARK_GRAY;
public static final ColorSpec FILL			= DARK_GRAY;
public static final ColorSpec MARK			= DARK_GRAY;
public static final ColorSpec ACCENT		= BLUE;
public static final ColorSpec INK			= BLUE;
public static final ColorSpec LEFT			= BLUE;
public static final ColorSpec LEVEL			= BLUE;
public static final ColorSpec INSIDE		= BLUE;
public static final ColorSpec SELECTION		= BLUE;
public static final ColorSpec TINT			= YELLOW;
public static final ColorSpec LOW			= YELLOW;
public static final ColorSpec tint			= YELLOW;
public static final ColorSpec ALTERNATE		= YELLOW;
public static final ColorSpec SELECTED		= YELLOW;
public static final ColorSpec EDGE			= ORANGE;
public static final ColorSpec ALERT			= RED;


/**
 * Every component out of range is named in one message.
 */
private static void checkRgbRange(int red, int green, int blue)
{
String check = "";
boolean valid=true;
if(red < 0 || red > 255) {
	valid=false; check += " Red";
}
if(green < 0 || green > 255) {
	valid=false; check += " Green";
}
if(blue < 0 || blue > 255) {
	valid=false; check += " Blue";
}
if (!valid) throw new IllegalArgumentException(
	"Color parameter outside of expected range:" + check);
}

private static void checkRange(float red, float green, float blue)
{
String check = "";
boolean valid=true;
if(red < 0 || red > 1.0) {
	valid=false; check += " Red";
}
if(green < 0 || green > 1.0) {
	valid=false; check += " Green";
}
if(blue < 0 || blue > 1.0) {
	valid=false; check += " Blue";
}
if (!valid) throw new IllegalArgumentException(
	"Color parameter outside of expected range:" + check);
}

public int red()	{ return (rgb >> 16) & 0xFF; }
public int green()	{ return (rgb >>  8) & 0xFF; }
public int blue() 	{ return (rgb >>  0) & 0xFF; }
public int argb()	{ return rgb; }

/*
 * Converts HSB to RGB.
 * hsb[0] is hue, range 0.0-1.0
 * hsb[1] is saturation, range 0.0-1.0
 * hsb[2] is brightness, range 0.0-1.0
 */
public static int hsbToRgb(float hue, float sat, float bright)
{
int red = 0;
int green = 0;
int blue = 0;

// Gray: every channel is bright*255 truncated, so 0.5 gives 127.
if (sat == 0.0f)
	{       // gray
	red = green = blue = (int)(bright * 255.0f);
	}
else	{
	// hue - floor(hue) wraps hue into [0,1), so 1.25 acts as 0.25. Times 6 it picks one of six
	// sectors 0..5.
	double h = (hue - Math.floor(hue)) * 6.0;
	double f = h - Math.floor(h);
	double p = bright * (1.0 - sat);
	double q = bright * (1.0 - sat * f);
	double t = bright * (1.0 - (sat * (1.0 - f)));
	switch ((int) h)
		{
		case 0:
		red   = (int)(bright * 255.0f);
		green = (int)(t * 255.0);
		blue  = (int)(p * 255.0);
		break;
		case 1:
		red   = (int)(q * 255.0);
		green = (int)(bright * 255.0f);
		blue  = (int)(p * 255.0);
		break;
		case 2:
		red   = (int)(p * 255.0);
		green = (int)(bright * 255.0f);
		blue  = (int)(t * 255.0);
		break;
		case 3:
		red   = (int)(p * 255.0);
		green = (int)(q * 255.0);
		blue  = (int)(bright * 255.0f);
		break;
		case 4:
		red   = (int)(t * 255.0);
		green = (int)(p * 255.0);
		blue  = (int)(bright * 255.0f);
		break;
		case 5:
		red   = (int)(bright * 255.0f);
		green = (int)(p * 255.0);
		blue  = (int)(q * 255.0);
		break;
		}
	}
// The result always has alpha 0xFF.
return 0xff000000 | (red << 16) | (green << 8) | (blue << 0);
}


/*
 * Converts RGB to HSB.
 * hsbvals[0] is hue, range 0.0-1.0
 * hsbvals[1] is saturation, range 0.0-1.0
 * hsbvals[2] is brightness, range 0.0-1.0
 */
public static float[] rgbToHsb(int r, int g, int b, float hsb[])
{
// A passed array is filled and returned, so callers can reuse one array.
if (hsb == null)
	{
	hsb = new float[3];
	}
int cmax = (r > g) ? r : g;
if (b > cmax) cmax = b;
int cmin = (r < g) ? r : g;
if (b < cmin) cmin = b;
float brightness = ((float)cmax) / 255.0f;
float saturation;
// Black has cmax 0, so saturation is set to 0 to avoid dividing by zero.
if (cmax != 0)
	{
	saturation = ((float)(cmax - cmin)) / ((float)cmax);
	}
else	{
	saturation = 0;
	}
float hue;
// A gray has cmax == cmin, so hue is fixed at 0 and the divisions below are skipped.
if (saturation == 0.0f)
	{
	hue = 0.0f;
	}
else	{
	float redc = ((float)(cmax - r)) / (cmax - cmin);
	float greenc = ((float)(cmax - g)) / (cmax - cmin);
	float bluec = ((float)(cmax - b)) / (cmax - cmin);
	if (r == cmax)
		{
		hue = (bluec - greenc);
		}
	else	{
		if (g == cmax)
			{
			hue = 2 + redc - bluec;
			}
		else	{
			hue = 4 + greenc - redc;
			}
		}
	// The raw hue lies in -1..5 sixths, and negative values wrap. For (255,0,128): (0.498-1)/6 =
	// -0.084, giving 0.916.
	hue = hue / 6.0f;
	if (hue < 0)
		{
		hue = hue + 1.0f;
		}
	}
hsb[0] = hue;
hsb[1] = saturation;
hsb[2] = brightness;

return hsb;
}



/**
 *	Creates a new <code>ColorSpec</code> that is a brighter version.
 *	Attributes of this Color are unaffected.
 *	Compound applications of the <code>brighter()</code> method
 *	approach white; black becomes a dark gray.
 *	The original <code>ColorSpec</code> is not modified.
 */
public  ColorSpec brighter() { return brighter(DEFAULT_FACTOR); }



private static final double DEFAULT_FACTOR = 0.7;

public ColorSpec brighter(double factor)
{
int r = red();
int g = green();
int b = blue();
// lowest non-zero component value that still grows when divided by factor
int i = (int) (1.0/(1.0-factor));
if (r == 0 && g == 0 && b == 0)	{
	return new ColorSpec(i, i, i);
}
if (r > 0 && r < i)	r = i;
if (g > 0 && g < i)	g = i;
if (b > 0 && b < i)	b = i;
// cap each component at 255
return new ColorSpec(
	Math.min((int)(r/factor), 255),
	Math.min((int)(g/factor), 255),
	Math.min((int)(b/factor), 255));
}


/**
 *	Creates a new <code>Color</code> that is a darker version of this
 *	<code>Color</code>.
 *	Attributes of this Color are unaffected.
 *	The original Color is not modified.
 */
public  ColorSpec darker()	{ return darker(DEFAULT_FACTOR); }

/**
 * A factor above 1 can push a component past 255, which makes the constructor throw.
 */
public  ColorSpec darker(double factor)
{
return new ColorSpec(
	Math.max((int)(red() * factor), 0),
	Math.max((int)(green() * factor), 0),
	Math.max((int)(blue() * factor), 0));
}


/**
 *	Blends this color with another by a percentage. Percent is between
 *	0 and 100. If 0, 100% this color is returned. If 100, 100% of the
 *	other color is returned. If 50, 50% of the two colors are returned.
 *
 */
public final ColorSpec blend(ColorSpec other, int percent)
{
return this.mix(other, percent);
}

public final ColorSpec mix(ColorSpec other, int percent)
{
if (other == null)
	{
	return this;
	}
ColorSpec me = this;
// percent is clamped to 0..100.
if (percent > 100)
	{
	percent = 100;
	}
else	{
	if (percent < 0)
		{
		percent = 0;
		}
	}
int r2 = other.red();
int g2 = other.green();
int b2 = other.blue();
int r1 = me.red();
int g1 = me.green();
int b1 = me.blue();
// Integer division truncates. From 0 to 255 at 50 the result is 0 + 12750/100 = 127, and it always
// stays between the two inputs.
int red = r1 + ( ((r2 - r1)*percent) / 100);
int green = g1 + ( ((g2 - g1)*percent) / 100);
int blue = b1 + ( ((b2 - b1)*percent) / 100);
return new ColorSpec(red, green, blue);
}


public final ColorSpec brighten(int brightenPercent)
{
return this.adjustBrightness(brightenPercent);
}

public final ColorSpec adjustBrightness(int percent)
{
ColorSpec me = this;
// percent is clamped to -100..100, and 0 returns this instance.
if (percent < -100)
	{
	percent = -100;
	}
else	{
	if (percent > 100)
		{
		percent = 100;
		}
	}
if (percent == 0)
	{
	return me;
	}
float[] hsb = new float[3];

float[] hsbValues = ColorSpec.rgbToHsb(me.red(), me.green(), me.blue(), hsb);
float hue = hsbValues[0];
float sat = hsbValues[1];
float bri = hsbValues[2];
if (percent < 0)
	{
	// darken
	hue =  hue;
	sat = sat;
	// Scales brightness toward 0, so -100 gives black.
	bri = bri +  ( (bri * percent) / 100 );
	}
else	{
	// brighten
	hue =  hue;
	// Moves brightness toward 1 and saturation toward 0 by the same share, so +100 gives white. A
	// brightness of 0.5 at +50 becomes 0.75.
	sat =  sat - ( (sat * percent) / 100 );
	bri =  bri + ( ((1 - bri) * percent) / 100 );
	}
return ColorSpec.fromHSB(hue, sat, bri);
}


public final ColorSpec saturate(int saturatePercent)
{
return this.adjustSaturation(saturatePercent);
}

public final ColorSpec adjustSaturation(int percent)
{
ColorSpec me = this;
// percent is clamped to -100..100, and 0 returns this instance.
if (percent < -100)
	{
	percent = -100;
	}
else	{
	if (percent > 100)
		{
		percent = 100;
		}
	}
if (percent == 0)
	{
	return me;
	}
float[] hsb = new float[3];
float[] hsbValues = ColorSpec.rgbToHsb(me.red(), me.green(), me.blue(), hsb);

float hue = hsbValues[0];
float sat = hsbValues[1];
float bri = hsbValues[2];
if (percent < 0)
	{
	// de-saturate
	hue =  hue;
	// -100 gives saturation 0, a gray of the same brightness.
	sat = sat + ( (sat * percent) / 100 );
	bri = bri;
	}
else	{
	//saturate
	hue =  hue;
	// +100 gives full saturation.
	sat =  sat + ( ((1 - sat) * percent) / 100 );
	bri =  bri;
	}
return ColorSpec.fromHSB(hue, sat, bri);
}



/**
 *	Blends this color with another by a percentage. Percent is between
 *	0 and 100. If 0, 100% this color is returned. If 100, 100% of the
 *	other color is returned. If 50, 50% of the two colors are returned.
 *  The blend is repeated as often as the count argument says.
 */
public  ColorSpec blend(ColorSpec color, int percent, int count) {
	
	return blendRepeatedly(color, percent, count, this);
}

/**
 * Each pass blends the previous result. Percent 50 with count 2 gives 75% of color, and a count of
 * 0 or less returns intermediate.
 */
private static  ColorSpec blendRepeatedly(ColorSpec color, int percent, int count, ColorSpec intermediate )
{
	ColorSpec obj = intermediate;
	for (int i = 0; i < count; i++) {
		obj = obj.blend(color, percent);
	}
	return obj;
}
/**
 *	Creates an sRGB ColorSpec with the specified hue, saturation and brightness.
 *	@param h    the hue component, value range 0.0 - 1.0f
 *      @param s    the saturation component, values 0.0 - 1.0f
 *      @param b    the brightness component, values 0.0 - 1.0f
 */
public static   ColorSpec fromHSB(float h, float s, float b)
{
return new ColorSpec(hsbToRgb(h,s,b));
}

private final int rgb;

/**
 * Compares packed values only, matching hashCode.
 */
public boolean equals(Object obj)
{
return (obj instanceof ColorSpec) && (((ColorSpec) obj).argb() == rgb);
}

/**
 *	Returns a hash code for this <code>ColorSpec</code>.
 *
 * 	@return     a hash code for this <code>ColorSpec</code>.
 */
public int hashCode()
{
return rgb;
}

public String toString()
{
return  "Color [r=" + red() + ",g=" + green() + ",b=" + blue() + "]";
}

public final Color awtColor;

/**
 * Each component is range-checked, then multiplied by 255 and truncated: 1.0 gives 255, 0.5 gives
 * 127.
 */
public ColorSpec(float red, float green, float blue)
	{
	super();
	checkRange(red, green, blue);
	this.rgb = 	0xFF000000
			|
			((((int)(red * 255.0f))&(0xFF)) << 16)
			|
			((((int)(green * 255.0f))&(0xFF)) << 8)
			|
			((((int)(blue * 255.0f))&(0xFF)) << 0);
	int r = ((rgb & 0xFF0000) >> 16);
	int g = ((rgb & 0xFF00) >> 8);
	int b = ((rgb & 0xFF) >> 0);
	awtColor = new Color(r,g,b);
	}



/**
 *
 *	 Creates a <code>Color</code> from an RGB int value.
 *
 */
public ColorSpec(int rgb)
	{
	super();
	int r = ((rgb & 0xFF0000) >> 16);
	int g = ((rgb & 0xFF00) >> 8);
	int b = ((rgb & 0xFF) >> 0);
	checkRgbRange(r,g,b);
	// Any alpha bits in the argument are overwritten with 0xFF.
	this.rgb = 0xFF000000 | rgb;	// always opaque
	awtColor = new Color(r,g,b);
	}


/**
 *
 *	 Creates an EXACT opaque <code>Color</code> from an int RED,
 *	 GREEN and BLUE. Each range form 0-255 MSB-LSB RGB.
 *	 No blending is done in this color factory.
 *
 */
public ColorSpec(int redComponent, int greenComponent, int blueComponent)
	{
	super();
	this.rgb =	0xFF000000
			|
			((redComponent & 0xFF)<< 16)
			|
			((greenComponent & 0xFF) << 8)
			|
			((blueComponent & 0xFF)<< 0);
	// The masks make packing wrap silently, so the check reports out-of-range values instead of
	// keeping wrapped ones.
	checkRgbRange(redComponent,greenComponent,blueComponent);
	awtColor = new Color(
			redComponent,
			greenComponent,
			blueComponent);
	}

/**
 * spec must not be null.
 */
public ColorSpec(ColorSpec spec) { this (spec.rgb); }
}//  End ColorSpec
