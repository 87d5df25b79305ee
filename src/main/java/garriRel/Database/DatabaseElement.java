/*
 * A subclass can call save() without knowing the store; the DatabaseCenter singleton does the
 * work, and it receives the object itself, not a copy.
 */
package garriRel.Database;

/**
 * Base of the objects kept in the database. save() hands the object to the database center,
 * which decides how to store it; subclasses may override it to do more first.
 */
public abstract class DatabaseElement {

	public DatabaseElement() {
	}

	/**
	 * Stores or updates this object through DatabaseCenter.saveOrUpdate.
	 */
	public void save() {
		DatabaseCenter.getInstance().saveOrUpdate(this);
	}
}
