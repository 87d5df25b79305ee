package BrilaRen;

import garriRel.Database.DatabaseElement;

import java.util.ArrayList;
import java.util.List;

/**
 * La classe gestisce una testata. Ad ogni testata appartengono diverse edizioni.
 */
public class Testata extends DatabaseElement {
	private String directory = null;
	
	private String label = null;
	
	private boolean homePurchase = true;
	
	private int ID = 0;
	
	private int orderBy = 0;
	
	private List<Edizione> edizioni = new ArrayList<Edizione>();
	
	/**
	 * Costruttore.
	 * 
	 * @param ID l'id della testata
	 * @param directory la directory della testata, serve per l'identificazione della testata
	 * @param label la descrizione della testata
	 * @param homePurchase se è abilitato l'acquisto di edizioni nella home
	 */
	public Testata(int ID, String directory, String label, boolean homePurchase) {
		
		super();
        this.ID = ID;
		this.label = label;
		this.directory = directory;
		this.homePurchase = homePurchase;
    }

	/**
	 * Costruttore.
	 * 
	 * @param directory {@see Testata(int, String, String, boolean)}
	 */
	private Testata(String directory) {
		
		super();
		this.directory = directory;
	}

	/**
	 * Costruttore.
	 * 
	 * @param directory {@see Testata(int, String, String, boolean)}
	 * @param label {@see Testata(int, String, String, boolean)}
	 * @param purchasableInHome {@see Testata(int, String, String, boolean)}
	 */
	private Testata(String directory, String label, boolean purchasableInHome) {
		
		super();
		this.directory = directory;
		this.label = label;
		this.homePurchase = purchasableInHome;
	}
	
	/**
	 * Costruttore.
	 * 
	 * @param data directory e label della testata
	 */
	public Testata(List<String> data) {
		
		// Only a list of exactly two entries, directory then label, fills the fields. save() runs
		// whatever the size.
		if (data.size() == 2) {
			directory = data.get(0);
			label = data.get(1);
		}
		super.save();
	}
	
	/**
	 * Crea una testata non salvata con acquisto in home abilitato.
	 * 
	 * @param directory la directory della testata
	 * @param label la descrizione della testata
	 * @return Testata la testata creata
	 */
	public static Testata getFakeTestata(String directory, String label) {
		
		return new Testata(directory, label, true);
	}
	
	
	public int getOrder() {
		
		return orderBy;
	}
	
	public void setOrder(int order) {
		
		orderBy = order;
	}
	
	/**
	 * Get della directory della testata.
	 * 
	 * @return directory della testata
	 */
	public String getDirectory() {
		
		return directory;
	}
	
	/**
	 * Get della label della testata.
	 * 
	 * @return label della testata
	 */
	public String getLabel() {
		
		return label;
	}
	
	/**
	 * Controlla se la testata rende acquistabili le edizioni nella home.
	 * 
	 * @return True se è abilitato l'acquisto nella home, False altrimenti
	 */
	public boolean isHomePurchaseEnabled() {
		
		return homePurchase;
	}
	
	/**
	 * Aggiunge un'edizione alla lista delle edizioni della testata.
	 * 
	 * @param e l'edizione da aggiungere
	 */
	public void addEdizione(Edizione e) {
		
		// The heading is set even when an equal edition is already listed. In that case the listed
		// instance is kept and the argument is not added.
		e.setHeading(this);
		if (!edizioni.contains(e)) {
		    edizioni.add(e);
		}
	}
	
	/**
	 * Inserisce un'edizione in testa alla lista delle edizioni.
	 * 
	 * @param e l'edizione da aggiungere
	 */
	public void insertEdizione(Edizione e) {
        e.setHeading(this);
        if (!edizioni.contains(e)) {
            // Same as addEdizione, but a new edition goes to the front of the list.
            edizioni.add(0, e);
        }
    }
	
	/**
	 * Get della lista delle edizioni della testata.
	 * 
	 * @return lista delle edizioni della testata
	 */
	public List<Edizione> getEdizioni() {
		
		// This is the live list, so changes made by callers alter this testata.
		return edizioni;
	}
	
	public int getID() {
		
		return ID;
	}
	
	/**
	 * Get della testata impacchettata.
	 * 
	 * @param directory {@see Testata(int, String, String, boolean)}
	 * @return Testata impacchettata
	 */
	public static Testata getWrappedTestata(String directory) {
		
		// Builds a directory-only testata for lookups. ID stays 0, label null and homePurchase
		// true.
		return new Testata(directory);
	}
	
	@Override
	public int hashCode() {
		
		final int prime = 31;
		int result = 1;
		result = prime * result + ((directory == null) ? 0 : directory.hashCode());
		return result;
	}
	
	/**
	 * A String is equal when it matches directory. Between two testate, matching IDs decide first
	 * when the other's ID is a stored one (above 0). Otherwise the directories are compared, with
	 * null matching null.
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if(obj.getClass() == String.class) {
			if(this.directory.equals(obj)) {
				return true;
			}
			else {
				return false;
			}
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Testata other = (Testata) obj;
		if(other.getID() > 0 && getID() == other.getID()) return true;
		if (directory == null) {
			if (other.directory != null) {
				return false;
			}
		} else if (!directory.equals(other.directory)) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		
		return getLabel();
	}

	public void setID(int Id) {
		
		this.ID = Id;
	}

    /**
     * Controlla se la testata contiene l'edizione.
     * 
     * @param edizione la edizione da cercare
     * @return boolean true se presente
     */
    public boolean hasEdition(Edizione edizione) {
		
        return edizioni.contains(edizione);
    }

    /**
     * Controlla se la testata possiede la edizione specificata.
     * 
     * @param edizione la edizione da cercare
     * @return la edizione se presente, null altrimenti
     */
    public Edizione getEdition(Edizione edizione) {
		
        // Returns the stored instance, which can be a different object from the argument while
        // still equal to it.
        int index = edizioni.indexOf(edizione);
        if(index < 0) {
        	return null;
        }
        else {
        	return edizioni.get(index);
        }
    }

    /**
     * Get di una testata impacchettata con l'id specificato.
     * 
     * @param ID l'id della testata
     * @return Testata impacchettata
     */
    public static Testata getWrappedTestata(int ID) {
    	
        // Empty directory with the given ID, so equals matches it by ID whenever the ID is not -1.
        Testata h = new Testata("");
        h.setID(ID);
        return h;
    }

    public void setHomePurchaseEnabled(boolean homePurchase) {
		
        this.homePurchase = homePurchase;
    }

}
