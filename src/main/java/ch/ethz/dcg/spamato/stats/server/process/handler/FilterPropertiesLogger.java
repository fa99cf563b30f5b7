package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatResult;
import ch.ethz.dcg.spamato.stats.server.Tools;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.process.LogError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes filter properties to filters_checks_properties, but only when a value differs from the
 * last value stored for the same user, filter and property.
 */
public class FilterPropertiesLogger implements StatisticHandler {

    public void handleStatReport(ServerStatReport statReport) {

        if (!(statReport.getClientStatReport() instanceof CheckStatReport)) {
            return;
        }

        CheckStatReport checkReport = (CheckStatReport)statReport.getClientStatReport();
        for (StatResult checkResult : checkReport.getResults()) {
            // A LogError skips only the current key; the other properties and results are still
            // processed.
            for (String key : checkResult.getProperties().keySet()) {
                String value = checkResult.getProperty(key);
                try {
                    // Creates the filter row if the name is new. It is called once per property,
                    // not once per result.
                    int filterID = FilterLogger.getFilterID(checkResult.getFilterID());
                    int propertyID = getPropertyID(filterID, key);
                    if (hasChanged(propertyID, value, filterID, checkReport.getUserName())) {
			insertProperty(checkReport, statReport.getStatID(), filterID, propertyID, value);
                    }
                } catch (LogError e) {
                    // the property is skipped
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     *
     * @param propertyID
     * @param propertyValue
     * @param filterID
     * @param userName
     * @return true if there isn't an entry for (propertyID, filterID, userName) (this would mean that it has changed since never before)
     *          or if there is an equivalent entry, but with a different value than the passed propertyValue
     *         false otherwise
     * @throws LogError
     */
    private boolean hasChanged(int propertyID, String propertyValue, int filterID, String userName) throws LogError {

	// Only the newest row for this user, filter and property is compared; LIMIT 0,1 keeps the
	// latest by check_time.
	String sql = "SELECT property_value FROM filters_checks_properties WHERE user_id = ? AND filter_id = ? AND property_id = ? ORDER BY check_time DESC LIMIT 0,1";
	Object[] args = {Tools.getUserIDFromEmail(userName), new Integer(filterID), new Integer(propertyID)};

	try {
	    ResultSet rs = ((DBThread) Thread.currentThread()).getSQLUtils().submitQuery(sql, args);
	    if (!rs.next()) {
		return true; // -> no entry found
	    }
	    // equals is called on the stored value, so a null propertyValue counts as changed.
	    return !rs.getString(1).equals(propertyValue);
	} catch (SQLException e) {
	    e.printStackTrace();
	}

	return true; // on SQL errors the property counts as changed
    }

    /**
     *
     * @param statReport
     * @param statID  unique id of a check-request
     * @param filterID  populate by FilterLogger.getFilterID
     * @param propertyID  unique id of a propertyType
     * @param propertyValue  actual value
     * @throws LogError
     */
    private void insertProperty(StatReport statReport, int statID, int filterID, int propertyID, String propertyValue) throws LogError {

	// NOW() sets check_time, which hasChanged uses to find the latest value.
	String sql = "INSERT INTO filters_checks_properties(check_id, user_id, check_time, filter_id, property_id, property_value) VALUES (?,?,NOW(),?,?,?)";
	Object[] args = {new Integer(statID), Tools.getUserIDFromEmail(statReport.getUserName()), new Integer(filterID), new Integer(propertyID), propertyValue};

	try {
	    ((DBThread) Thread.currentThread()).getSQLUtils().submitUpdate(sql, args);
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }


    /**
     * Unlike createPropertyEntry, this lookup matches on property_type alone, so a name first
     * created for one filter returns that row for every filter.
     */
    private synchronized int getPropertyID(int filterID, String key) throws LogError {

	int result = FilterLogger.SQL_ERROR;
	try {
	    // filterID is not part of this query's condition; only the key is matched.
	    String query = "SELECT property_id FROM filters_properties WHERE property_type = ?";
	    Object[] args = {key};

	    ResultSet rs = ((DBThread) Thread.currentThread()).getSQLUtils().submitQuery(query, args);
	    if (rs.next()){
		result = rs.getInt("property_id");
	    }
	} catch (SQLException e) {
	    throw new LogError("error inserting new filter-type: " + e.getMessage(), e);
	}

	// -1 means no row matched the key, so a new entry is created with the current filterID.
	if (result == FilterLogger.SQL_ERROR) {
	    result = createPropertyEntry(filterID, key);
	}
	return result;
    }

    private static int createPropertyEntry(int filterID, String key) {

	try {
	    String update = "INSERT INTO filters_properties(filter_id, property_type) VALUES (?,?)";
	    Object[] args = {new Integer(filterID), key};

	    List<Object> keys = ((DBThread) Thread.currentThread()).getSQLUtils().submitUpdateReturningKeys(update, args);
	    if (keys.size() <=0) {
		return FilterLogger.SQL_ERROR;
	    }
	    return new Integer(keys.get(0).toString());

	} catch (SQLException e) {
	    e.printStackTrace();
	}
	return FilterLogger.SQL_ERROR;
    }

    public String getWelcomeMessage() {
        return "stores properties from _all_ filters";
    }
}
