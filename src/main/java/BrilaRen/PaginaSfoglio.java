/*
 * References a page by edition and page number for favourites. The shared imgPaginaSpecifica
 * template is filled with the edition key, heading directory and page number, and the label is the
 * page number padded with spaces.
 */
package BrilaRen;

import GarleNo.VNPDatabaseCenter;

public class PaginaSfoglio extends Thumbable {
	private Edizione edizione = null;
	private int pageNr = 0;

	public PaginaSfoglio(Edizione edizione, int pageNr) {
		super();
        this.edizione = edizione;
        this.pageNr = pageNr;
    }

	@Override
	public String getFavouritesThumbUrl() {
		String thumbTemplate = (String) VNPDatabaseCenter.getInstance().getSetting("imgPaginaSpecifica");
		return thumbTemplate.replace("$1", edizione.getKey()).
				replace("$2", edizione.getHeading().getDirectory()).
				replace("$3", String.valueOf(pageNr));
	}

	@Override
	public String getLabelFavouritesDefaultValue() {
		return " " + pageNr + " ";
	}
	
	@Override
	public String getLabelFavouritesToDisplay(String defString) {
	    return defString;
	}
	
	@Override
	public int getDownloadPercentage() {
		return -1;
	}
}
