package com.caverock.androidsvg;

/**
 * A small class to hold a colour together with its opacity.
 */
public class SVGStyle
{
	public String color;
	public float opacity;

	/**
	 * Both values are stored exactly as given, without checks.
	 */
	public SVGStyle(String color, float opacity)
	{
		this.color = color;
		this.opacity = opacity;
	}
}
