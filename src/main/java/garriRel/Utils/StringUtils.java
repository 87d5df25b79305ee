package garriRel.Utils;

public class StringUtils {
	static public final String zeroPad(int number,int legnth){
		String output = "0"+number;
		return output.substring(output.length()-legnth);
	}
}
