/*
 * Records the per-filter results of a check report: each filter result becomes a filters_checks
 * row, and each of its sub-results becomes a subfilters_checks row linked to the generated key of
 * that parent row. Filter and subfilter names are resolved to ids by lookup, and a name row is
 * inserted when none exists. All database access goes through the SQL utilities of the current
 * thread, so the caller must run on a DBThread or the cast throws. SQL and lookup errors are
 * printed and the affected row is skipped, so the rest of the report is still processed.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatResult;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.process.LogError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class FilterLogger implements StatisticHandler {

    /**
     * Returned by the lookup and create methods when no id was obtained; it also serves as the
     * "not found" marker inside the lookups.
     */
    public static final int SQL_ERROR = -1;

    public void handleStatReport(ServerStatReport statReport) {

        if (!(statReport.getClientStatReport() instanceof CheckStatReport)) {
	    return;
        }

        CheckStatReport checkReport = (CheckStatReport)statReport.getClientStatReport();
        for (StatResult statResult : checkReport.getResults()) {

	    List<Object> keys = new Vector<Object>();
	    // Declared outside the try so the subfilter loop below can use it to scope subfilter names
	    // to this filter.
	    Integer filterID = new Integer(SQL_ERROR);
	    try {
                Integer statID        = new Integer(statReport.getStatID());
		filterID              = new Integer(getFilterID(statResult.getFilterID()));
                Double result         = new Double(statResult.getResult());

	        String update = "INSERT INTO filters_checks(check_id, filter_id, result) VALUES (?,?,?)";
	        Object[] args = {statID, filterID, result};

	        keys = ((DBThread) Thread.currentThread()).getSQLUtils().submitUpdateReturningKeys(update, args);

            } catch (LogError le) {
	        le.printStackTrace();
            } catch (SQLException sqle) {
	        sqle.printStackTrace();
            }

            // Empty keys means the insert threw or yielded no generated key, so there is no parent
            // row to attach subfilter rows to.
            if (keys.size() == 0) {
	        continue;
	    }
	    List<StatResult> subFilterResults = statResult.getSubFilterResults();
	    if (subFilterResults == null) {
	        continue;
            }
	    // The generated key is converted through its string form, so a Long key of 42 becomes
	    // Integer 42.
	    Integer filterCheckID = new Integer(keys.get(0).toString());
	    for (StatResult subFilterResult : subFilterResults) {
		try {
                    String update = "INSERT INTO subfilters_checks(filter_check_id, result, subfilter_id) VALUES (?,?,?)";
                    Double result         = new Double(subFilterResult.getResult());
		    // Subfilter ids are scoped by filter id, so the same subfilter name under two filters
		    // resolves to two different rows.
		    Integer subFilterID   = new Integer(getSubFilterID(subFilterResult.getFilterID(), filterID));
                    Object[] args = {filterCheckID, result, subFilterID};

	            ((DBThread) Thread.currentThread()).getSQLUtils().submitUpdate(update, args);

                } catch (LogError le) {
	            le.printStackTrace();
                } catch (SQLException sqle) {
	            sqle.printStackTrace();
                }
	    }
        }
    }

    /**
     * Synchronized on the class, so within this process two threads cannot both miss the lookup
     * and insert the same filter name twice.
     */
    public static synchronized int getFilterID(String filterType) throws LogError {

	int result = SQL_ERROR;
	try {
	    String query = "SELECT id FROM filters WHERE name = ?";
	    Object[] args = {filterType};

	    ResultSet rs = ((DBThread) Thread.currentThread()).getSQLUtils().submitQuery(query, args);
	    if (rs.next()){
		result = rs.getInt("id");
	    }
	} catch (SQLException e) {
	    // Only a failed lookup is thrown; a failed insert in createFilterEntry comes back as
	    // SQL_ERROR instead.
	    throw new LogError("error inserting new filter-type: " + e.getMessage(), e);
	}

	if (result == SQL_ERROR) {
	    result = createFilterEntry(filterType);
	}
	return result;
    }

    private static int createFilterEntry(String filterType) {

	try {
	    String update = "INSERT INTO filters(name) VALUES (?)";
	    Object[] args = {filterType};

	    List<Object> keys = ((DBThread) Thread.currentThread()).getSQLUtils().submitUpdateReturningKeys(update, args);
	    // No generated key means the new row's id is unknown, so the sentinel is returned.
	    if (keys.size() <=0) {
		return SQL_ERROR;
	    }
	    return new Integer(keys.get(0).toString());

	} catch (SQLException e) {
	    e.printStackTrace();
	}
	return SQL_ERROR;
    }

    /**
     * Synchronized on the instance rather than the class, so the lock is per FilterLogger object,
     * unlike the lock in getFilterID.
     */
    private synchronized int getSubFilterID(String subFilterName, Integer filterID) throws LogError {

	int result = SQL_ERROR;
	try {
	    String query = "SELECT id FROM subfilters WHERE name = ? AND filter_id = ?";
	    Object[] args = {subFilterName, filterID};

	    ResultSet rs = ((DBThread) Thread.currentThread()).getSQLUtils().submitQuery(query, args);
	    if (rs.next()){
		result = rs.getInt("id");
	    }
	} catch (SQLException e) {
	    throw new LogError("error inserting new fingerprint-type: " + e.getMessage(), e);
	}

	// When the name is not found under this filter, a new subfilter row is created and its
	// generated key is used as the id.
	if (result == SQL_ERROR) {
	    result = createSubFilterEntry(subFilterName, filterID);
	}
	return result;
    }

    private int createSubFilterEntry(String subFilterName, Integer filterID) {

	try {
	    String update = "INSERT INTO subfilters(name, filter_id) VALUES (?,?)";
	    Object[] args = {subFilterName, filterID};

	    List<Object> keys = ((DBThread) Thread.currentThread()).getSQLUtils().submitUpdateReturningKeys(update, args);
	    if (keys.size() <=0) {
		return SQL_ERROR;
	    }
	    return new Integer(keys.get(0).toString());

	} catch (SQLException e) {
	    e.printStackTrace();
	}
	return SQL_ERROR;
    }

    public String getWelcomeMessage() {
        return "stores check results of filters and subfilters";
    }
}
