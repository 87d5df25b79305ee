package BrilaRen;

import GarleNo.VNPDatabaseCenter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * La classe gestisce una pagina, di un'edizione di una testata.
 */
public class Pagina extends Thumbable {
	
	private int ID = 0;
	
	private Edizione edizione = null;
	
	private int pageNr = 0;
	
	private String pageUrl = "";
	
	private int syncStatus = -1;
	
	/**
	 * Costruttore.
	 * 
	 * @param edizione la edizione di riferimento
	 * @param pageNr il numero della pagina nella edizione
	 * @param thumbUrl url per lo thumb
	 * @param label testo per il label
	 * @param pageUrl url per la pagina
	 */
	public Pagina(Edizione edizione, int pageNr, String thumbUrl, String label, String pageUrl) {
		
		super();
        this.edizione = edizione;
        this.pageNr = pageNr;
        this.thumbUrl = thumbUrl;
        this.label = label;
        this.pageUrl = pageUrl;
    }
	
	/**
	 * Imposta lo stato di sincronizzazione senza salvare.
	 * 
	 * @param syncStatus stato di sincronizzazione
	 */
	public void setSyncStatus(int syncStatus) {
		
		setSyncStatus(syncStatus, false);
	}
	
	/**
	 * Imposta lo stato di sincronizzazione.
	 * 
	 * @param syncStatus stato di sincronizzazione
	 * @param update update
	 */
	public void setSyncStatus(int syncStatus, boolean update) {
		
		this.syncStatus = syncStatus;
		if (update) {
		    save();
		}
	}
	
	/**
	 * Status 2 tries to add the page to preferiti and becomes 1 on success. Status -1 tries to
	 * remove it and becomes 0. A failed call leaves the status as it was, so a later save tries
	 * again. The base save always runs afterwards.
	 */
	@Override
	public void save() {
		
		if (syncStatus == 2) {
			boolean added = VNPDatabaseCenter.getInstance().addToPreferiti(this);
			if (added) {
				syncStatus = 1;
			}
		}
		if (syncStatus == -1) {
			boolean removed = VNPDatabaseCenter.getInstance().removeFromPreferiti(this);
			if (removed) {
				syncStatus = 0;
			}
		}
		super.save();
	}
	
	/**
	 * Overriding del metodo getFavouritesThumbUrl.
	 * 
	 * @return Stringa rappresentante l'url della thumb nei preferiti.
	 */
	@Override
	public String getFavouritesThumbUrl() {
		
		// $1 is the edition key, $2 the testata directory and $3 the page number. The edition must
		// have a heading.
		String thumbTemplate = (String) VNPDatabaseCenter.getInstance().getSetting("imgPaginaSpecifica");
		return thumbTemplate.replace("$1", getEdizione().getKey()).
				replace("$2", getEdizione().getHeading().getDirectory()).
				replace("$3", String.valueOf(getPageNumber()));
	}
	
	/**
	 * Get page url.
	 * 
	 * @return String page url
	 */
	public String getPageUrl() {
		
		// A null URL is stored back as "", so callers never receive null.
		if (pageUrl == null) {
		    pageUrl = "";
		}
		return pageUrl;
	}
	
	/**
	 * Set page url.
	 * 
	 * @param pageUrl page url
	 */
	public void setPageUrl(String pageUrl) {
		
		setPageUrl(pageUrl == null? "": pageUrl, true);
	}
	
	/**
	 * Set page url.
	 * 
	 * @param pageUrl page url
	 * @param update update
	 */
	public void setPageUrl(String pageUrl, boolean update) {
		
		this.pageUrl = pageUrl == null? "" : pageUrl;
		if (update) {
		    // This calls the base save directly, so changing the URL never touches the preferiti
		    // sync done in save().
		    super.save();
		}
	}
	
	/**
	 * Get page number.
	 * 
	 * @return page number
	 */
	public int getPageNumber() {
		
		return pageNr;
	}
	
	/**
	 * Get edizione a cui appartiene questa pagina.
	 * 
	 * @return edizione relativa
	 */
	public Edizione getEdizione() {
		
		return edizione;
	}

    /**
     * Set id della pagina.
     * 
     * @param ID id della pagina.
     */
    public void setID(int ID) {
    	
        this.ID = ID;
    }

    /**
     * Get id della pagina.
     * 
     * @return id della pagina.
     */
    public int getID() {
    	
        return ID;
    }

    /**
     * hashCode and equals both use only edizione and pageNr. ID, URLs, label and sync status do
     * not affect identity.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((edizione == null) ? 0 : edizione.hashCode());
        result = prime * result + pageNr;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Pagina other = (Pagina) obj;
        if (edizione == null) {
            if (other.edizione != null) {
                return false;
            }
        } else if (!edizione.equals(other.edizione)) {
            return false;
        }
		
        return pageNr == other.pageNr;
    }
	
	/**
	 * Get sync status of the page.
	 * 
	 * @return sync status 
	 */
	public int getSyncStatus() {
		
		return syncStatus;
	}
	
	/**
	 * Delete.
	 */
	public void delete() {
	}

	@Override
	public String getLabelFavouritesDefaultValue() {
		
		SimpleDateFormat sdfAlternativo;
		// A six-character key is parsed as yyMMdd, any other length as yyyyMMdd. If parsing fails,
		// the date part is empty, so page 3 gives " P. 3".
		if (getEdizione().getKey().length() == 6) {
			sdfAlternativo = new SimpleDateFormat("yyMMdd");
		}
		else {
			sdfAlternativo = new SimpleDateFormat("yyyyMMdd");
		}
		Date labelDate;
		String s = "";
		try {
			labelDate = sdfAlternativo.parse(getEdizione().getKey());
			s = new SimpleDateFormat("dd/MM/yyyy").format(labelDate);
		} catch (ParseException e) {
			//ignored.
		}
		return s + " P. " + getPageNumber();
	}

	@Override
	public int getDownloadPercentage() {
		
		return -1;
	}
}
