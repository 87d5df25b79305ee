/*
 * Holds a red, green and blue triple, filled from a hex string, from setters or from names ending
 * in _r, _g or _b. It converts back to an uppercase #RRGGBB string or an Android color int.
 */
package garriRel.Utils;

import android.graphics.Color;

public class RGBColor {
	private int r = 0;
	private int g = 0;
	private int b = 0;
	
	public RGBColor(){
		
	}
	/**
	 * Accepts hex with or without '#'; parseColor throws on text it cannot read.
	 */
	public RGBColor(String hex){
		if(!hex.startsWith("#")) hex = "#"+hex;
		r = Color.red(Color.parseColor(hex));
		g = Color.green(Color.parseColor(hex));
		b = Color.blue(Color.parseColor(hex));
	}
	
	public void setValueFromString(String name,int value){
		if(name.toLowerCase().endsWith("_r")) this.r = value;
		if(name.toLowerCase().endsWith("_g")) this.g = value;
		if(name.toLowerCase().endsWith("_b")) this.b = value;
	}
	public void setR(int r){
		this.r = r;
	}
	public void setG(int g){
		this.g = g;
	}
	public void setB(int b){
		this.b = b;
	}
	public String toHexString(){
		// Each channel is padded to two hex digits: for example, r=10, g=200, b=0 gives #0AC800.
		String output = "#"+String.format("%1$2x", this.r).replace(" ", "0")+String.format("%1$2x", this.g).replace(" ", "0")+String.format("%1$2x", this.b).replace(" ", "0");
		return output.toUpperCase();
	}
	public int getColor(){
		return Color.parseColor(this.toHexString());
	}
	public String toString(){
		return this.toHexString();
	}
	static public boolean isColor(String name){
		if(name.toLowerCase().endsWith("_r")) return true;
		if(name.toLowerCase().endsWith("_g")) return true;
		if(name.toLowerCase().endsWith("_b")) return true;
		return false;
	}
}
