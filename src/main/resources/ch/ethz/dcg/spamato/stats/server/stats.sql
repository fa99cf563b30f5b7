-- The database of the statistics server (MariaDB / MySQL). Load it into an empty database:
--   mariadb statsdb < src/main/resources/ch/ethz/dcg/spamato/stats/server/stats.sql
-- User ids are the MD5 of the user's mail address in hex (Tools.getUserIDFromEmail, MD5()).

-- one row for each report received; its id is the stat id every handler logs under
CREATE TABLE stat_reports (id INT AUTO_INCREMENT PRIMARY KEY, type VARCHAR(16) NOT NULL, user_id CHAR(32) NOT NULL,
	client_id VARCHAR(64), mail_id VARCHAR(255), received DATETIME NOT NULL);

-- DecisionLogger, DecisionPropertiesLogger
CREATE TABLE decisions (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255) NOT NULL, UNIQUE (name));
CREATE TABLE checks_decisions (check_id INT NOT NULL, decision_id INT NOT NULL, spam TINYINT NOT NULL,
	totalDecision TINYINT NOT NULL, KEY (check_id));
CREATE TABLE decisions_properties (property_id INT AUTO_INCREMENT PRIMARY KEY, decision_id INT NOT NULL,
	name VARCHAR(255) NOT NULL, UNIQUE (decision_id, name));
CREATE TABLE checks_decisions_properties (check_id INT NOT NULL, user_id CHAR(32) NOT NULL, check_time DATETIME NOT NULL,
	decision_id INT NOT NULL, property_id INT NOT NULL, value TEXT, KEY (user_id, decision_id, property_id, check_time));

-- FilterLogger, FilterPropertiesLogger
CREATE TABLE filters (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255) NOT NULL, UNIQUE (name));
CREATE TABLE filters_checks (id INT AUTO_INCREMENT PRIMARY KEY, check_id INT NOT NULL, filter_id INT NOT NULL,
	result DOUBLE NOT NULL, KEY (check_id));
CREATE TABLE subfilters (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255) NOT NULL, filter_id INT NOT NULL,
	UNIQUE (filter_id, name));
CREATE TABLE subfilters_checks (filter_check_id INT NOT NULL, result DOUBLE NOT NULL, subfilter_id INT NOT NULL);
CREATE TABLE filters_properties (property_id INT AUTO_INCREMENT PRIMARY KEY, filter_id INT NOT NULL,
	property_type VARCHAR(255) NOT NULL);
CREATE TABLE filters_checks_properties (check_id INT NOT NULL, user_id CHAR(32) NOT NULL, check_time DATETIME NOT NULL,
	filter_id INT NOT NULL, property_id INT NOT NULL, property_value TEXT);

-- MailLogger
CREATE TABLE mails (stat_id INT NOT NULL, user_id CHAR(32) NOT NULL, revoked TINYINT NOT NULL, mail_id VARCHAR(255),
	mail MEDIUMTEXT, KEY (stat_id));

-- StatisticsLogger: the columns in this order (its INSERT names none)
CREATE TABLE stats (user_id CHAR(32) NOT NULL, type INT NOT NULL, value INT NOT NULL, date DATE NOT NULL,
	PRIMARY KEY (user_id, type, date));

-- CollaborativeLogger: the columns in this order (its INSERTs name none)
CREATE TABLE collaborative_results (report_id INT NOT NULL, filter_id INT NOT NULL, result INT NOT NULL);
CREATE TABLE collaborative_infos (report_id INT NOT NULL, filter_id INT NOT NULL, info MEDIUMTEXT);
