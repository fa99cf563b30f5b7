package ch.ethz.dcg.plugin.util;

/**
 * During the registration of the dependencies, if there is a cyclic dependency, this exception is raised.
 */
public class DependencyException extends Exception {

	/**
	 * Used by Dependencies.addDependency when a new edge would close a cycle.
	 */
	public DependencyException(String msg) {
		super(msg);
	}
}
