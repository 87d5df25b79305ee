/*
 * Left-pads with zeros to a fixed length: zeroPad(7,3) gives "007", and zeroPad(1234,3) gives
 * "234".
 */
package garriRel.Utils;

public class StringUtils {
	static public final String zeroPad(int number,int legnth){
		String output = "0"+number;
		while (output.length() < legnth) output = "0"+output;
		return output.substring(output.length()-legnth);
	}
}
