package ch.ethz.dcg.plugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class is designed to deal with the dependencies between the plug-ins. It allows the
 * target framework to easily add, remove and check dependencies. Additionally it validates
 * the dependencies.
 */
public final class Dependencies {

	/**
	 * Maps each plug-in to the plug-ins it requires; "depends" holds the reverse edges and both
	 * must be updated together.
	 */
	private Hashtable<String, Collection<String>> requires = new Hashtable<String, Collection<String>>();
	private Hashtable<String, Collection<String>> depends = new Hashtable<String, Collection<String>>();
	/**
	 * Holds "id->requiredId" keys of optional edges, so an id containing "->" can collide with
	 * another pair.
	 */
	private HashSet<String> optional = new HashSet<String>();

	/**
	 * Prepares a plug-in for dependency management.
	 * 
	 * @param id
	 *            the ID of the plug-in to be added.
	 */
	public void addPlugin(String id) {
		// Registering is the same as clearing any existing required edges of the plug-in, so
		// re-adding a plug-in drops its old requirements.
		removePlugin(id);
	}

	/**
	 * 
	 * @return the list of the registered plug-ins.
	 */
	public Collection<String> getKeys() {
		// Includes every id ever passed to getRequiredPlugins, because that lookup creates empty
		// entries as a side effect.
		return requires.keySet();
	}

	/**
	 * Adds a dependency of a plug-in to another plug-in or system.
	 * 
	 * @param id
	 *            the ID of the dependent plug-in.
	 * @param requiredId
	 *            the ID of the required plug-in.
	 * @param optional
	 *            <code>true</code> if it is optional, <code>false</code>
	 *            otherwise.
	 * @throws DependencyException
	 *             if there is a cyclic dependency.
	 */
	public void addDependency(String id, String requiredId, boolean optional)
			throws DependencyException {

		// Rejects the edge if id is already reachable from requiredId, e.g. with B->A present,
		// adding A->B throws. A self edge A->A is a cycle too.
		if (id.equals(requiredId) || getRequiredPlugins(requiredId, true).contains(id)) {
			throw new DependencyException("Cyclic dependencies. " + requiredId
					+ " already uses " + id + ".");

		}

		Collection<String> requiredPlugins = getRequiredPlugins(id);
		requiredPlugins.add(requiredId);

		Collection<String> dependentPlugins = getDependentPlugins(requiredId);
		dependentPlugins.add(id);

		// Re-adding the same edge with a different flag overwrites its optional state.
		String uid = id + "->" + requiredId;

		if (optional)
			this.optional.add(uid);
		else
			this.optional.remove(uid);
	}

	/**
	 * Remove a dependency of a plug-in to another plug-in.
	 * 
	 * @param id
	 *            the ID of the dependent plug-in.
	 * @param requiredId
	 *            the ID of the required plug-in.
	 */
	public void removeDependency(String id, String requiredId) {
		Collection<String> requiredPlugins = getRequiredPlugins(id);
		requiredPlugins.remove(requiredId);

		Collection<String> dependentPlugins = getDependentPlugins(requiredId);
		dependentPlugins.remove(id);

		this.optional.remove(id + "->" + requiredId);
	}

	/**
	 * Removes a plug-in from dependency management.
	 * 
	 * @param id
	 *            the ID of the plug-in.
	 */
	public void removePlugin(String id) {
		// Never null, since the lookup creates an entry, so the check always passes.
		Collection<String> requiredPlugins = getRequiredPlugins(id);
		if (requiredPlugins != null) {
			// Iterates a copy because removeDependency removes from the same set being walked.
			Iterator<String> iterator = new ArrayList<String>(requiredPlugins)
					.iterator();
			while (iterator.hasNext())
				removeDependency(id, iterator.next().toString());

			// Only the required side is cleared; other plug-ins that require this one keep their
			// edges to it.
			requires.remove(id);
		}
	}

	/**
	 * Checks if a dependency is optional.
	 * 
	 * @param id
	 *            the ID of the dependent plug-in.
	 * @param requiredId
	 *            the ID of the required plug-in.
	 * @return <code>true</code> or <code>false</code> if optional or not.
	 */
	public boolean isOptional(String id, String requiredId) {
		return optional.contains(id + "->" + requiredId);
	}

	/**
	 * Returns only the direct required plug-ins of a plug-in.
	 * 
	 * @param id
	 *            the ID of the dependent plug-in.
	 * @return the list of the required plug-ins; it might be empty.
	 */
	public Collection<String> getRequiredPlugins(String id) {
		// Creates and stores an empty set on a miss, so even read-only queries add keys, and
		// callers get the live set, not a copy.
		Collection<String> col = requires.get(id);
		if (col == null) {
			col = new HashSet<String>();
			requires.put(id, col);
		}
		return col;

	}

	/**
	 * Returns only the direct dependent plug-ins of a plug-in.
	 * 
	 * @param id
	 *            the ID of the required plug-in.
	 * @return the list of the dependent plug-ins; it might be empty.
	 */
	public Collection<String> getDependentPlugins(String id) {
		Collection<String> col = depends.get(id);
		if (col == null) {
			col = new HashSet<String>();
			depends.put(id, col);
		}
		return col;
	}

	/**
	 * Checks whether other plug-ins depend on a plug-in.
	 * 
	 * @param id
	 *            the ID of the plug-in.
	 * @return <code>true</code> or <code>false</code>
	 */
	public boolean isDependent(String id) {
		// Checked first so that a query does not create an entry as getDependentPlugins would.
		if (!depends.containsKey(id))
			return false;
		else
			return getDependentPlugins(id).size() != 0;
	}

	/**
	 * Checks whether a plug-in requires other plug-ins.
	 * 
	 * @param id
	 *            the ID of the plug-in.
	 * @return <code>true</code> or <code>false</code>
	 */
	public boolean isRequired(String id) {

		if (!requires.containsKey(id))
			return false;
		else
			return getRequiredPlugins(id).size() != 0;
	}

	/**
	 * Returns the plug-ins depending on a plug-in. This method also takes into
	 * account the transitive dependencies resolution, i.e. a plug-in "A" is
	 * dependent from a plug-in "B" if "B" is under a transitive dependency of
	 * "A".
	 * 
	 * @param id
	 *            the ID of the plug-in.
	 * @param recursive
	 *            <code>true</code> to load transitive dependencies, or
	 *            <code>false</code> if only the direct ones must be considered.
	 * @return the list of the IDs of the plug-ins.
	 */
	public Collection<String> getDependentPlugins(String id, boolean recursive) {
		if (recursive) {
			// Safe from endless recursion only because addDependency rejects cycles; shared
			// descendants are visited once per path.
			Collection<String> dependants = new HashSet<String>(
					getDependentPlugins(id));
			for (String dependentPlugin : getDependentPlugins(id)) {
				dependants.addAll(getDependentPlugins(dependentPlugin, true));
			}

			return dependants;
		}

		else
			return getDependentPlugins(id);
	}

	/**
	 * Returns the required plug-ins of a plug-in. This method also takes into
	 * account the transitive dependencies resolution, i.e. a plug-in "A" is
	 * dependent from a plug-in "B" if "B" is under a transitive dependency of
	 * "A".
	 * 
	 * @param id
	 *            the ID of the plug-in.
	 * @param recursive
	 *            <code>true</code> to load transitive dependencies, or
	 *            <code>false</code> if only the direct ones must be considered.
	 * @return the list of the IDs of the plug-ins.
	 */
	public Collection<String> getRequiredPlugins(String id, boolean recursive) {

		if (recursive) {
			// Relies on the acyclic graph kept by addDependency to terminate.
			Collection<String> required = new HashSet<String>(
					getRequiredPlugins(id));
			for (String requiredPlugin : getRequiredPlugins(id)) {
				required.addAll(getRequiredPlugins(requiredPlugin, true));
			}

			return required;
		} else
			return getRequiredPlugins(id);
	}
}
