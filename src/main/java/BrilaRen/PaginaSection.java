/*
 * Presents a JSON section object as a favourites thumbnail, reading its dir, edition, date and
 * label keys each time they are needed. A missing key makes a getter return null or an empty
 * string instead of throwing. The page number is fixed at 1 and only feeds the thumbnail template.
 */
package BrilaRen;

import GarleNo.VNPDatabaseCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class PaginaSection extends Thumbable {
	
	private JSONObject section = null;
	private int pageNr = 0;

	/**
	 * Costruttore.
	 * 
	 * @param section sezione
	 */
	public PaginaSection(JSONObject section) {
		
		super();
        this.section = section;
        this.pageNr = 1;
    }
	
	/**
	 * Restituisce l'edizione della sezione.
	 * 
	 * @return l'edizione, o null se la testata non esiste
	 */
	public Edizione getEdizione() {
		
		try {
			String dir = section.getString("dir");
			// The lookup key is a Testata that holds only the directory.
			Testata testata = VNPDatabaseCenter.getInstance().getTestata(Testata.getWrappedTestata(dir));
			if (testata != null) {
				// A provisional edition built from the edition key serves as the lookup key; a
				// matching stored edition replaces it when found.
				Edizione e = new Edizione(section.getString("edition"), "", "", testata, null);
				Edizione edition = VNPDatabaseCenter.getInstance().getEdition(testata, e);
				if (edition != null) {
					e = edition;
				}
				return e;
			}
		} catch (JSONException e) {
			//ignored.
		}
		return null;
	}
	
	/**
	 * Get section name.
	 * 
	 * @return section name or null
	 */
	public String getSectionName() {
		
		try {
			return section.getString("dir");
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Get section.
	 * 
	 * @return la sezione
	 */
	public JSONObject getSection() {
		
		return section;
	}

	@Override
	public String getFavouritesThumbUrl() {
		
		try {
			String thumbTemplate = (String) VNPDatabaseCenter.getInstance().getSetting("imgPaginaSpecifica");
			// $1 gets the date with dashes removed, so 12-34 becomes 1234; $2 gets dir and $3 the
			// fixed page number.
			return thumbTemplate.replace("$1", section.getString("date").replace("-", "")).
					replace("$2", section.getString("dir")).replace("$3", String.valueOf(pageNr));
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	public String getLabelFavouritesDefaultValue() {
		
		try {
			return " " + section.getString("label") + " ";
		} catch (JSONException e) {
			return "";
		}
	}
	@Override
	public String getLabelFavouritesToDisplay(String defString) {
		
	    // Ignores any stored favourites label and always shows the caller's default.
	    return defString;
	}
	
	@Override
	public int getDownloadPercentage() {
		
		return -1;
	}
}
