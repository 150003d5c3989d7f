/*
 * Keeps aggregated server statistics in an embedded SQL database under a given folder. initialize
 * opens the connection, drops the STATS schema when asked to rebuild, and creates the schema,
 * tables and indexes if it is missing. It then compiles one shared statement per event kind and
 * loads the last processed log timestamp from the info table. The insert methods bind their
 * arguments into those statements, and most of them use MERGE so that repeated events with the
 * same key raise a counter instead of adding rows. initialize must run before any insert or save
 * call, and close ends the session.
 */
package com.smartfoxserver.v2.admin.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager
{
	/**
	 * DB_FOLDER and DB_NAME are joined under the caller's folder in initialize; for example, a
	 * targetFolder of "data" gives the database path "data/statsdb/statsData".
	 */
	private final String DB_FOLDER				= "statsdb";
	private final String DB_NAME				= "statsData";
	/**
	 * Property key of the info-table row that holds the last processed log timestamp as text. The
	 * row is seeded with "0" when the schema is created, rewritten by saveLastEntryTimestamp and
	 * read by retrieveLastRunTimestamp.
	 */
	private final String LAST_ENTRY_PROPERTY	= "lastLogEntryTimestamp";
	/**
	 * Property key of the info-table row that holds the geolocation flag as the text "true" or
	 * "false". It is seeded with "true" and rewritten by saveGeoLocationEnabled.
	 */
	private final String GEO_ENABLED_PROPERTY	= "geoLocationEnabled";
	
	private Logger logger;
	private DBConnector dbc;
	/**
	 * Loaded once in initialize. saveLastEntryTimestamp writes only to the database, so this field
	 * keeps the value read at startup for the life of the object.
	 */
	private long lastRunTimestamp;

	// Pre-compiled queries
	PreparedStatement updInfoPS;
	/**
	 * The statements below stay null until prepareStatements runs inside initialize, so an insert
	 * method called before that throws NullPointerException. Each insert method binds parameters
	 * and then executes on one shared object, so a call must finish before another thread binds
	 * the same statement.
	 */
	PreparedStatement insCountryPS;
	PreparedStatement insConnectionPS;
	PreparedStatement insUserPS;
	PreparedStatement insVisitPS;
	PreparedStatement insLogoutPS;
	PreparedStatement insConcurrentPS;
	PreparedStatement insRoomCreatedPS;
	PreparedStatement insRoomRemovedPS;
	PreparedStatement insRoomJoinedPS;
	PreparedStatement insExceptionPS;
	
	/**
	 * Only builds the logger and the connector; no connection is opened until initialize is
	 * called.
	 */
	public DatabaseManager()
	{
		logger = LoggerFactory.getLogger(DatabaseManager.class);
		dbc = new DBConnector();
	}

	/*
	 * ===================================================================================
	 * Public methods
	 * ===================================================================================
	 */
	
	public void initialize(String targetFolder, boolean rebuild) throws SQLException
	{
		// Builds the database location as folder/statsdb/statsData, using forward slashes whatever
		// the platform.
		String target = String.format("%s/%s/%s", targetFolder, DB_FOLDER, DB_NAME);
		dbc.openConnection(target);
		
		// The schema must exist before prepareStatements, because every prepared statement names
		// tables that createDatabase creates.
		createDatabase(rebuild);

		// (Re)build pre-compiled queries
		prepareStatements();
		
		// Load the lastEntryTimestamp from the database
		lastRunTimestamp = retrieveLastRunTimestamp();
		
		// A freshly created schema holds the seeded "0", so nothing is logged on a first run.
		if (lastRunTimestamp > 0)
			logger.info("Most recent log entry processed during previous run: " + new Timestamp(lastRunTimestamp));
	}
	
	/**
	 * Any SQLException is logged and swallowed, so a caller cannot tell whether closing failed.
	 * The prepared statements are not closed separately here.
	 */
	public void close()
	{
		try
		{
			dbc.closeConnection();
		}
		catch (SQLException e)
		{
			logger.warn("The following exception occurred while closing database connection: ", e);
		}
	}
	
	/**
	 * Returns the value read during initialize, not the last value passed to
	 * saveLastEntryTimestamp.
	 */
	public long getLastRunTimestamp()
	{
		return this.lastRunTimestamp;
	}
	
	/*
	 * ===================================================================================
	 * Public queries
	 * ===================================================================================
	 */	
	public void saveLastEntryTimestamp(long timestamp) throws SQLException
	{
		// Builds the UPDATE by string formatting and quotes the number because the value column is
		// VARCHAR; a timestamp of 12345 is stored as the text '12345'. Only the existing seeded
		// row is changed: if that row is missing, zero rows are updated and no row is created.
		String query = String.format("UPDATE %s.%s SET %s='%s' WHERE %s='%s'",
				DBObjects.SCHEMA,
				DBObjects.TAB_INFO,
				DBObjects.COL_VALUE, String.valueOf(timestamp),
				DBObjects.COL_PROPERTY, LAST_ENTRY_PROPERTY
				);

		// The returned result is ignored; only a thrown SQLException reports a failure.
		dbc.executeQuery(query);
	}
	
	public void saveGeoLocationEnabled(boolean isEnabled) throws SQLException
	{
		// String.valueOf stores the flag as "true" or "false" in the same VARCHAR value column.
		String query = String.format("UPDATE %s.%s SET %s='%s' WHERE %s='%s'",
				DBObjects.SCHEMA,
				DBObjects.TAB_INFO,
				DBObjects.COL_VALUE, String.valueOf(isEnabled),
				DBObjects.COL_PROPERTY, GEO_ENABLED_PROPERTY
				);

		dbc.executeQuery(query);		
	}
	
	/*
	 * ===================================================================================
	 * Insert/Update statements
	 * ===================================================================================
	 */

	private void createDatabase(boolean rebuild) throws SQLException
	{
		ResultSet rs;
		
		// CASCADE removes every table and index inside the schema, so a rebuild discards all
		// collected statistics before the existence check below recreates them.
		if (rebuild)
		{
			logger.info("Dropping schema to rebuild database");
			dbc.executeQuery("DROP SCHEMA IF EXISTS STATS CASCADE");
		}
		
		// Go on with the initialization
		rs = dbc.executeQuery("SELECT COUNT(SCHEMA_NAME) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME='STATS'");

		// A COUNT query always yields exactly one row, so next() is called without checking its
		// result.
		rs.next();
		
		// The schema is built only when the count is zero. An existing schema is reused as it is,
		// with no check of its tables or columns.
		boolean doCreate = rs.getInt(1) == 0;
		rs.close();
		
		if (doCreate)
		{
			logger.info("Database schema not found; recreating schema and tables");
			
			// These database settings are issued before any table is created so that they apply to
			// the new tables. The null checks on each result are needed because a statement
			// without a result set can come back as null here.
			String query = String.format("SET DATABASE DEFAULT TABLE TYPE CACHED");
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("SET DATABASE SQL NAMES TRUE");
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("SET FILES LOG FALSE");
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// The schema name comes from DBObjects, while the drop and the existence check above
			// use the literal STATS; both must name the same schema.
			query = String.format("CREATE SCHEMA %s", DBObjects.SCHEMA);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Create global info table
			query = String.format("CREATE TABLE %s.%s (%s VARCHAR(%d), %s VARCHAR(%d))", DBObjects.SCHEMA, DBObjects.TAB_INFO, DBObjects.COL_PROPERTY, DBObjects.COL_PROPERTY_size, DBObjects.COL_VALUE, DBObjects.COL_VALUE_size);
			// The info table is a plain property/value store of two VARCHAR columns and has no
			// key, so duplicate properties are not prevented by the schema.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			// Both info rows must be seeded here because the save methods only UPDATE existing
			// rows and never insert them.
			query = String.format("INSERT INTO %s.%s (%s, %s) VALUES ('%s', '%s')", DBObjects.SCHEMA, DBObjects.TAB_INFO, DBObjects.COL_PROPERTY, DBObjects.COL_VALUE, LAST_ENTRY_PROPERTY, "0");
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			query = String.format("INSERT INTO %s.%s (%s, %s) VALUES ('%s', '%s')", DBObjects.SCHEMA, DBObjects.TAB_INFO, DBObjects.COL_PROPERTY, DBObjects.COL_VALUE, GEO_ENABLED_PROPERTY, "true");
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Create country table
			query = String.format("CREATE TABLE %s.%s (%s VARCHAR(%d) NOT NULL, %s VARCHAR(%d) NOT NULL, PRIMARY KEY(%s))", DBObjects.SCHEMA, DBObjects.TAB_COUNTRY, DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY_size, DBObjects.COL_COUNTRY_NAME, DBObjects.COL_COUNTRY_NAME_size, DBObjects.COL_COUNTRY);
			// The country table is keyed by country code and maps each code to a display name;
			// insCountryPS fills it.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Adds a separate index on the country code, which is also the primary key.
			query = String.format("CREATE INDEX %s ON %s.%s (%s)", DBObjects.IDX_COUNTRY, DBObjects.SCHEMA, DBObjects.TAB_COUNTRY, DBObjects.COL_COUNTRY);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Create connection table
			query = String.format("CREATE TABLE %s.%s (%s BIGINT PRIMARY KEY IDENTITY, %s BIGINT, %s VARCHAR(%d), %s INT)", DBObjects.SCHEMA, DBObjects.TAB_CONNECTION, DBObjects.COL_ID, DBObjects.COL_TIMESTAMP, DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY_size, DBObjects.COL_COUNTER);
			// One row per (timestamp, country) pair, with an IDENTITY id and a counter. The column
			// order must match insConnectionPS, which inserts NULL for the id so that the identity
			// value is generated.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			// The index covers the same columns as the MERGE match condition, so each connection
			// event looks up its row through it.
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_CONNECTION, DBObjects.SCHEMA, DBObjects.TAB_CONNECTION, DBObjects.COL_TIMESTAMP, DBObjects.COL_COUNTRY);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Create users and visit tables
			query = String.format("CREATE TABLE %s.%s (%s VARCHAR(%d) NOT NULL, %s VARCHAR(%d) NOT NULL, %s BIGINT, PRIMARY KEY(%s,%s))", DBObjects.SCHEMA, DBObjects.TAB_USERS, DBObjects.COL_USERNAME, DBObjects.COL_USER_size, DBObjects.COL_ZONE, DBObjects.COL_ZONE_size, DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_ZONE);
			// The primary key (username, zone) allows only one row per user per zone. The stored
			// timestamp is the one from the first visit, because insUserPS never updates matched
			// rows.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Indexes the users table by timestamp alone.
			query = String.format("CREATE INDEX %s ON %s.%s (%s)", DBObjects.IDX_USERS, DBObjects.SCHEMA, DBObjects.TAB_USERS, DBObjects.COL_TIMESTAMP);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("CREATE TABLE %s.%s (%s BIGINT PRIMARY KEY IDENTITY, %s BIGINT, %s VARCHAR(%d), %s VARCHAR(%d), %s VARCHAR(%d), %s VARCHAR(%d), %s VARCHAR(%d), %s INT)", DBObjects.SCHEMA, DBObjects.TAB_VISIT,
					DBObjects.COL_ID, DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_USER_size, DBObjects.COL_ZONE, DBObjects.COL_ZONE_size,
					DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY_size, DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_PLATFORM_size, DBObjects.COL_CLIENT_VERSION, DBObjects.COL_CLIENT_VERSION_size, DBObjects.COL_COUNTER);
			// Column order is id, timestamp, username, zone, country, platform, version, counter.
			// insVisitPS inserts values positionally in exactly this order, so adding or moving a
			// column here breaks that statement.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			// The visit indexes each pair the timestamp with one reporting dimension: username,
			// zone, country, or platform plus version.
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_LOGIN_USERNAME, DBObjects.SCHEMA, DBObjects.TAB_VISIT, DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_LOGIN_ZONE, DBObjects.SCHEMA, DBObjects.TAB_VISIT, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_LOGIN_COUNTRY, DBObjects.SCHEMA, DBObjects.TAB_VISIT, DBObjects.COL_TIMESTAMP, DBObjects.COL_COUNTRY);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s,%s)", DBObjects.IDX_LOGIN_CLIENT, DBObjects.SCHEMA, DBObjects.TAB_VISIT, DBObjects.COL_TIMESTAMP, DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_VERSION);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Create logout table
			query = String.format("CREATE TABLE %s.%s (%s BIGINT PRIMARY KEY IDENTITY, %s BIGINT, %s VARCHAR(%d), %s VARCHAR(%d), %s VARCHAR(%d), %s VARCHAR(%d), %s BIGINT, %s INT)", DBObjects.SCHEMA, DBObjects.TAB_LOGOUT,
					DBObjects.COL_ID, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_ZONE_size, DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY_size,
					DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_PLATFORM_size, DBObjects.COL_CLIENT_VERSION, DBObjects.COL_CLIENT_VERSION_size, DBObjects.COL_DURATION,	DBObjects.COL_COUNTER);
			// The logout table has no username column and holds a BIGINT duration that insLogoutPS
			// sums over all logouts sharing the same timestamp, zone, country and client.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Like the visit indexes, each logout index leads with the timestamp and adds one
			// dimension.
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_LOGOUT_ZONE, DBObjects.SCHEMA, DBObjects.TAB_LOGOUT, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_LOGOUT_COUNTRY, DBObjects.SCHEMA, DBObjects.TAB_LOGOUT, DBObjects.COL_TIMESTAMP, DBObjects.COL_COUNTRY);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s,%s)", DBObjects.IDX_LOGOUT_CLIENT, DBObjects.SCHEMA, DBObjects.TAB_LOGOUT, DBObjects.COL_TIMESTAMP, DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_VERSION);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Create CCU table
			query = String.format("CREATE TABLE %s.%s (%s BIGINT PRIMARY KEY IDENTITY, %s BIGINT, %s VARCHAR(%d), %s INT, %s INT)", DBObjects.SCHEMA, DBObjects.TAB_CONCURRENT_USERS, DBObjects.COL_ID, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_ZONE_size, DBObjects.COL_AVERAGE_CCU, DBObjects.COL_MAX_CCU);
			// The concurrent-users table stores average and maximum values per timestamp and zone
			// and has no counter, because insConcurrentPS inserts a new row for every sample.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_CCU_TS_ZONE, DBObjects.SCHEMA, DBObjects.TAB_CONCURRENT_USERS, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			
			// Create room created table
			query = String.format("CREATE TABLE %s.%s (%s BIGINT PRIMARY KEY IDENTITY, %s BIGINT, %s VARCHAR(%d), %s BOOLEAN, %s INT)", DBObjects.SCHEMA, DBObjects.TAB_ROOM_CREATED, DBObjects.COL_ID, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_ZONE_size, DBObjects.COL_IS_GAME, DBObjects.COL_COUNTER);
			// Room creation rows are grouped by timestamp, zone and the isGame flag, with a
			// counter.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_ROOM_CREATED_ZONE, DBObjects.SCHEMA, DBObjects.TAB_ROOM_CREATED, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();


			// Create room removed table
			query = String.format("CREATE TABLE %s.%s (%s BIGINT PRIMARY KEY IDENTITY, %s BIGINT, %s VARCHAR(%d), %s BOOLEAN, %s BIGINT, %s INT)", DBObjects.SCHEMA, DBObjects.TAB_ROOM_REMOVED, DBObjects.COL_ID, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_ZONE_size, DBObjects.COL_IS_GAME, DBObjects.COL_DURATION, DBObjects.COL_COUNTER);
			// Like the room-created table, with an extra BIGINT duration that insRoomRemovedPS
			// adds up within each group.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_ROOM_REMOVED_ZONE, DBObjects.SCHEMA, DBObjects.TAB_ROOM_REMOVED, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			// Create room joined table
			query = String.format("CREATE TABLE %s.%s (%s BIGINT PRIMARY KEY IDENTITY, %s BIGINT, %s VARCHAR(%d), %s VARCHAR(%d), %s BOOLEAN, %s INT)", DBObjects.SCHEMA, DBObjects.TAB_ROOM_JOINED, DBObjects.COL_ID, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_ZONE_size, DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY_size, DBObjects.COL_IS_GAME, DBObjects.COL_COUNTER);
			// Room joins are grouped by timestamp, zone, country and the isGame flag; the two
			// indexes below serve the zone and country lookups.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_ROOM_JOINED_ZONE, DBObjects.SCHEMA, DBObjects.TAB_ROOM_JOINED, DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();

			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s)", DBObjects.IDX_ROOM_JOINED_COUNTRY, DBObjects.SCHEMA, DBObjects.TAB_ROOM_JOINED, DBObjects.COL_TIMESTAMP, DBObjects.COL_COUNTRY);
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			// Create exception table
			query = String.format("CREATE TABLE %s.%s (%s BIGINT PRIMARY KEY IDENTITY, %s BIGINT, %s VARCHAR(%d), %s VARCHAR(%d), %s INT)", DBObjects.SCHEMA, DBObjects.TAB_EXCEPTION, DBObjects.COL_ID, DBObjects.COL_TIMESTAMP, DBObjects.COL_EXCEPTION_TYPE, DBObjects.COL_EXCEPTION_TYPE_size, DBObjects.COL_EXCEPTION, DBObjects.COL_EXCEPTION_size, DBObjects.COL_COUNTER);
			// Exceptions are grouped by timestamp, type and exception text. Texts longer than
			// COL_EXCEPTION_size do not fit the column.
			rs = dbc.executeQuery(query);
			if (rs != null)
				rs.close();
			
			query = String.format("CREATE INDEX %s ON %s.%s (%s,%s,%s)", DBObjects.IDX_EXCEPTION, DBObjects.SCHEMA, DBObjects.TAB_EXCEPTION, DBObjects.COL_TIMESTAMP, DBObjects.COL_EXCEPTION_TYPE, DBObjects.COL_EXCEPTION);
			rs = dbc.executeQuery(query);
		}
		else
		{
			// The existing tables and data are kept and reused as they are.
			logger.info("Database schema found");
		}
	}
	
	/**
	 * Create the pre-compiled SQL queries
	 */
	private void prepareStatements() throws SQLException
	{
		// Each MERGE below feeds one row of parameters through a VALUES list aliased as VALS,
		// matches it against the table, and either inserts it or updates the matched row. The
		// INSERT VALUES lists are positional, so they must follow the column order of the CREATE
		// TABLE statements.
		String sql;
		
		// Inserts a country only when its code is not present yet, and never updates the name. For
		// example, binding ("IT", "Italy") twice leaves a single row.
		sql = String.format("MERGE INTO %s.%s USING (VALUES(?,?)) AS VALS(%s,%s) ON %s.%s = VALS.%s WHEN NOT MATCHED THEN INSERT VALUES VALS.%s,VALS.%s;",
				DBObjects.SCHEMA, DBObjects.TAB_COUNTRY,																	// Insert into
				DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY_NAME,															// Cols to insert (fake values list)
				DBObjects.TAB_COUNTRY, DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY,													// Condition
				DBObjects.COL_COUNTRY,  DBObjects.COL_COUNTRY_NAME															// Cols to insert (actual values)
			);
		
		insCountryPS = dbc.prepareStatement(sql);
		
		// Counts connections per (timestamp, country). Three connections from "IT" with the same
		// timestamp give one row: the first inserts counter 1 and the next two raise it to 3. The
		// leading NULL lets the IDENTITY id be generated.
		sql = String.format("MERGE INTO %s.%s USING (VALUES(?,?)) AS VALS(%s,%s) ON %s.%s = VALS.%s AND %s.%s = VALS.%s WHEN MATCHED THEN UPDATE SET %s = %s+1 WHEN NOT MATCHED THEN INSERT VALUES NULL,VALS.%s,VALS.%s,1;",
				DBObjects.SCHEMA, DBObjects.TAB_CONNECTION,																// Insert into
				DBObjects.COL_TIMESTAMP, DBObjects.COL_COUNTRY,															// Cols to insert (fake values list)
				DBObjects.TAB_CONNECTION, DBObjects.COL_TIMESTAMP, DBObjects.COL_TIMESTAMP,											// Condition
				DBObjects.TAB_CONNECTION, DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY,													// Condition
				DBObjects.COL_COUNTER, DBObjects.COL_COUNTER, 																// Counter increment
				DBObjects.COL_TIMESTAMP, DBObjects.COL_COUNTRY																// Cols to insert (actual values)
			);
		
		insConnectionPS = dbc.prepareStatement(sql);
		
		// Has no WHEN MATCHED branch, so a user already known in a zone is left unchanged and
		// keeps the timestamp of the first visit.
		sql = String.format("MERGE INTO %s.%s USING (VALUES(?,?,?)) AS VALS(%s,%s,%s) ON %s.%s = VALS.%s AND %s.%s = VALS.%s WHEN NOT MATCHED THEN INSERT VALUES VALS.%s,VALS.%s,VALS.%s;",
				DBObjects.SCHEMA, DBObjects.TAB_USERS,					 												// Insert into
				DBObjects.COL_USERNAME, DBObjects.COL_ZONE, DBObjects.COL_TIMESTAMP,													// Cols to insert (fake values list)
				DBObjects.TAB_USERS, DBObjects.COL_USERNAME, DBObjects.COL_USERNAME,													// Condition
				DBObjects.TAB_USERS, DBObjects.COL_ZONE, DBObjects.COL_ZONE,															// Condition
				DBObjects.COL_USERNAME, DBObjects.COL_ZONE, DBObjects.COL_TIMESTAMP													// Cols to insert (actual values)
			);
		
		insUserPS = dbc.prepareStatement(sql);

		// All six bound columns form the match key, so a visit increments an existing row only
		// when timestamp, user, zone, country, platform and version are all equal. Any difference
		// in one of them inserts a new row with counter 1.
		sql = String.format("MERGE INTO %s.%s USING (VALUES(?,?,?,?,?,?)) AS VALS(%s,%s,%s,%s,%s,%s) ON %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s WHEN MATCHED THEN UPDATE SET %s = %s+1 WHEN NOT MATCHED THEN INSERT VALUES NULL,VALS.%s,VALS.%s,VALS.%s,VALS.%s,VALS.%s,VALS.%s,1;",
				DBObjects.SCHEMA, DBObjects.TAB_VISIT,																	// Insert into
				DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_ZONE, DBObjects.COL_COUNTRY, 										// - cols to insert (fake values list)
				DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_VERSION,												// - cols to insert (fake values list)
				DBObjects.TAB_VISIT, DBObjects.COL_TIMESTAMP, DBObjects.COL_TIMESTAMP,												// - condition
				DBObjects.TAB_VISIT, DBObjects.COL_USERNAME, DBObjects.COL_USERNAME,													// - condition
				DBObjects.TAB_VISIT, DBObjects.COL_ZONE, DBObjects.COL_ZONE, 															// - condition
				DBObjects.TAB_VISIT, DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY,														// - condition
				DBObjects.TAB_VISIT, DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_PLATFORM,										// - condition
				DBObjects.TAB_VISIT, DBObjects.COL_CLIENT_VERSION, DBObjects.COL_CLIENT_VERSION,										// - condition
				DBObjects.COL_COUNTER, DBObjects.COL_COUNTER, 																// Counter increment
				DBObjects.COL_TIMESTAMP, DBObjects.COL_USERNAME, DBObjects.COL_ZONE, DBObjects.COL_COUNTRY,  										// - cols to insert (actual values)
				DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_VERSION  												// - cols to insert (actual values)
			);										
		
		insVisitPS = dbc.prepareStatement(sql);
		
		// The duration parameter is cast to BIGINT inside the VALUES list. When the row matches,
		// the new duration is added and the counter incremented. Two logouts with durations 30 and
		// 50 under the same key end as duration 80 and counter 2, so the average is 80 / 2 = 40.
		// The duration is not part of the match key.
		sql = String.format("MERGE INTO %s.%s USING (VALUES(?,?,?,?,?,CAST(? AS BIGINT))) AS VALS(%s,%s,%s,%s,%s,%s) ON %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s WHEN MATCHED THEN UPDATE SET %s.%s = %s.%s+VALS.%s, %s = %s+1 WHEN NOT MATCHED THEN INSERT VALUES NULL,VALS.%s,VALS.%s,VALS.%s,VALS.%s,VALS.%s,VALS.%s,1;",
				DBObjects.SCHEMA, DBObjects.TAB_LOGOUT,					 												// Insert into
				DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_COUNTRY,													// - cols to insert (fake values list)
				DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_VERSION, DBObjects.COL_DURATION,									// - cols to insert (fake values list)
				DBObjects.TAB_LOGOUT, DBObjects.COL_TIMESTAMP, DBObjects.COL_TIMESTAMP,												// - condition
				DBObjects.TAB_LOGOUT, DBObjects.COL_ZONE, DBObjects.COL_ZONE,															// - condition
				DBObjects.TAB_LOGOUT, DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY,														// - condition
				DBObjects.TAB_LOGOUT, DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_PLATFORM,										// - condition
				DBObjects.TAB_LOGOUT, DBObjects.COL_CLIENT_VERSION, DBObjects.COL_CLIENT_VERSION,										// - condition
				DBObjects.TAB_LOGOUT, DBObjects.COL_DURATION, DBObjects.TAB_LOGOUT, DBObjects.COL_DURATION, DBObjects.COL_DURATION,								// Duration increment
				DBObjects.COL_COUNTER, DBObjects.COL_COUNTER, 																// Counter increment
				DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_COUNTRY,  													// - cols to insert (actual values)
				DBObjects.COL_CLIENT_PLATFORM, DBObjects.COL_CLIENT_VERSION, DBObjects.COL_DURATION  									// - cols to insert (actual values)
			);																										
		
		insLogoutPS = dbc.prepareStatement(sql);

		// A plain INSERT with no merge, so every call adds a row, even when timestamp and zone
		// repeat.
		sql = String.format("INSERT INTO %s.%s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)",
				DBObjects.SCHEMA, DBObjects.TAB_CONCURRENT_USERS,														// Insert into
				DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_AVERAGE_CCU, DBObjects.COL_MAX_CCU 											// - cols to insert
			);																										
		
		insConcurrentPS = dbc.prepareStatement(sql);
		
		
		// Counts room creations per timestamp, zone and game flag, following the same
		// increment-or-insert pattern as the connection statement.
		sql = String.format("MERGE INTO %s.%s USING (VALUES(?,?,?)) AS VALS(%s,%s,%s) ON %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s WHEN MATCHED THEN UPDATE SET %s = %s+1 WHEN NOT MATCHED THEN INSERT VALUES NULL,VALS.%s,VALS.%s,VALS.%s,1;",
				DBObjects.SCHEMA, DBObjects.TAB_ROOM_CREATED,															// Insert into
				DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_IS_GAME,													// Cols to insert (fake values list)
				DBObjects.TAB_ROOM_CREATED, DBObjects.COL_TIMESTAMP, DBObjects.COL_TIMESTAMP,											// - condition
				DBObjects.TAB_ROOM_CREATED, DBObjects.COL_ZONE, DBObjects.COL_ZONE,														// - condition
				DBObjects.TAB_ROOM_CREATED, DBObjects.COL_IS_GAME, DBObjects.COL_IS_GAME,												// - condition
				DBObjects.COL_COUNTER, DBObjects.COL_COUNTER, 																// Counter increment
				DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_IS_GAME														// - cols to insert (actual values)
			);										
		
		insRoomCreatedPS = dbc.prepareStatement(sql);

		// Like the logout statement, the duration is cast to BIGINT, summed into the matched row
		// and left out of the key. Removals lasting 10 and 20 under one key give duration 30 and
		// counter 2.
		sql = String.format("MERGE INTO %s.%s USING (VALUES(?,?,?,CAST(? AS BIGINT))) AS VALS(%s,%s,%s,%s) ON %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s WHEN MATCHED THEN UPDATE SET %s.%s = %s.%s+VALS.%s, %s = %s+1 WHEN NOT MATCHED THEN INSERT VALUES NULL,VALS.%s,VALS.%s,VALS.%s,VALS.%s,1;",
				DBObjects.SCHEMA, DBObjects.TAB_ROOM_REMOVED,															// Insert into
				DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_IS_GAME, DBObjects.COL_DURATION, 										// Cols to insert (fake values list)
				DBObjects.TAB_ROOM_REMOVED, DBObjects.COL_TIMESTAMP, DBObjects.COL_TIMESTAMP,											// - condition
				DBObjects.TAB_ROOM_REMOVED, DBObjects.COL_ZONE, DBObjects.COL_ZONE,														// - condition
				DBObjects.TAB_ROOM_REMOVED, DBObjects.COL_IS_GAME, DBObjects.COL_IS_GAME,												// - condition
				DBObjects.TAB_ROOM_REMOVED, DBObjects.COL_DURATION, DBObjects.TAB_ROOM_REMOVED, DBObjects.COL_DURATION, DBObjects.COL_DURATION,					// Duration increment
				DBObjects.COL_COUNTER, DBObjects.COL_COUNTER, 																// Counter increment
				DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_IS_GAME, DBObjects.COL_DURATION											// - cols to insert (actual values)
			);
		
		insRoomRemovedPS = dbc.prepareStatement(sql);

		// Counts room joins per timestamp, zone, country and game flag.
		sql = String.format("MERGE INTO %s.%s USING (VALUES(?,?,?,?)) AS VALS(%s,%s,%s,%s) ON %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s WHEN MATCHED THEN UPDATE SET %s = %s+1 WHEN NOT MATCHED THEN INSERT VALUES NULL,VALS.%s,VALS.%s,VALS.%s,VALS.%s,1;",
				DBObjects.SCHEMA, DBObjects.TAB_ROOM_JOINED,	 															// Insert into
				DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_COUNTRY, DBObjects.COL_IS_GAME,											// Cols to insert (fake values list)
				DBObjects.TAB_ROOM_JOINED, DBObjects.COL_TIMESTAMP, DBObjects.COL_TIMESTAMP,											// - condition
				DBObjects.TAB_ROOM_JOINED, DBObjects.COL_ZONE, DBObjects.COL_ZONE,														// - condition
				DBObjects.TAB_ROOM_JOINED, DBObjects.COL_COUNTRY, DBObjects.COL_COUNTRY,												// - condition
				DBObjects.TAB_ROOM_JOINED, DBObjects.COL_IS_GAME, DBObjects.COL_IS_GAME,												// - condition
				DBObjects.COL_COUNTER, DBObjects.COL_COUNTER, 																// Counter increment
				DBObjects.COL_TIMESTAMP, DBObjects.COL_ZONE, DBObjects.COL_COUNTRY, DBObjects.COL_IS_GAME											// - cols to insert (actual values)
			);										
		
		insRoomJoinedPS = dbc.prepareStatement(sql);
		
		// Counts exceptions per timestamp, type and text, so a repeated identical exception at the
		// same timestamp raises the counter instead of adding a row.
		sql = String.format("MERGE INTO %s.%s USING (VALUES(?,?,?)) AS VALS(%s,%s,%s) ON %s.%s = VALS.%s AND %s.%s = VALS.%s AND %s.%s = VALS.%s WHEN MATCHED THEN UPDATE SET %s = %s+1 WHEN NOT MATCHED THEN INSERT VALUES NULL,VALS.%s,VALS.%s,VALS.%s,1;",
				DBObjects.SCHEMA, DBObjects.TAB_EXCEPTION,																// Insert into
				DBObjects.COL_TIMESTAMP, DBObjects.COL_EXCEPTION_TYPE, DBObjects.COL_EXCEPTION, 													// - cols to insert (fake values list)
				DBObjects.TAB_EXCEPTION, DBObjects.COL_TIMESTAMP, DBObjects.COL_TIMESTAMP,											// - condition
				DBObjects.TAB_EXCEPTION, DBObjects.COL_EXCEPTION_TYPE, DBObjects.COL_EXCEPTION_TYPE,														// - condition
				DBObjects.TAB_EXCEPTION, DBObjects.COL_EXCEPTION, DBObjects.COL_EXCEPTION,												// - condition
				DBObjects.COL_COUNTER, DBObjects.COL_COUNTER, 																// Counter increment
				DBObjects.COL_TIMESTAMP, DBObjects.COL_EXCEPTION_TYPE, DBObjects.COL_EXCEPTION													// - cols to insert (actual values)
			);										
		
		insExceptionPS = dbc.prepareStatement(sql);
		
	}
	
	private long retrieveLastRunTimestamp() throws SQLException
	{
		// The property name is formatted straight into the WHERE clause and quoted as text,
		// because the property column is VARCHAR.
		String query = String.format("SELECT %s FROM %s.%s WHERE %s='%s'",
							DBObjects.COL_VALUE,
							DBObjects.SCHEMA, DBObjects.TAB_INFO,
							DBObjects.COL_PROPERTY, LAST_ENTRY_PROPERTY
						);

		ResultSet rs = dbc.executeQuery(query);
		// The column is read by the literal label VAL, which must match the name
		// DBObjects.COL_VALUE gives it. The stored text is converted to a long, and a missing row
		// yields 0.
		long ts = rs.next() ? rs.getLong("VAL") : 0;
		rs.close();
		
		return ts;
	}
	
	
	/**
	 * The country row is merged first, so the code used by the connection row also appears in the
	 * country table. The two updates are separate statements, and a failure in the second one
	 * leaves the first in place.
	 */
	public void insertConnectionEvent(long timestamp, String countryName, String countryCode) throws SQLException
	{
		insCountryPS.setString(1, countryCode);
		insCountryPS.setString(2, countryName);
		doUpdate(insCountryPS);
		
		// Update connections table
		insConnectionPS.setLong	   (1, timestamp);
		insConnectionPS.setString  (2, countryCode);
		doUpdate(insConnectionPS);
	}
	

	/**
	 * Records the user's first appearance in the zone through insUserPS, then counts the visit in
	 * the visit table through insVisitPS.
	 */
	public void insertVisitEvent(long timestamp, String user, String zone, String countryCode, String clientPlatform, String clientVersion) throws SQLException
	{
		// Update users table
		insUserPS.setString(1, user);
		insUserPS.setString(2, zone);
		insUserPS.setLong	(3, timestamp);
		doUpdate(insUserPS);
		
		// Update visit table
		insVisitPS.setLong	 (1, timestamp);
		insVisitPS.setString (2, user);
		insVisitPS.setString (3, zone);
		insVisitPS.setString (4, countryCode);
		insVisitPS.setString (5, clientPlatform);
		insVisitPS.setString (6, clientVersion);
		doUpdate(insVisitPS);
	}

	/**
	 * Parameter order must match the VALS list of insLogoutPS: timestamp, zone, country, platform,
	 * version, duration.
	 */
	public void insertLogoutEvent(long timestamp, String zone, String countryCode, String clientPlatform, String clientVersion, long duration) throws SQLException
	{
		// Update logout table
		insLogoutPS.setLong	  (1, timestamp);
		insLogoutPS.setString (2, zone);
		insLogoutPS.setString (3, countryCode);
		insLogoutPS.setString (4, clientPlatform);
		insLogoutPS.setString (5, clientVersion);
		insLogoutPS.setLong	  (6, duration);
		doUpdate(insLogoutPS);
	}

	/**
	 * Each call adds one row, so calling it twice with the same timestamp and zone stores two
	 * samples.
	 */
	public void insertCCUEvent(long timestamp, String zone, int avgCCU, int maxCCU) throws SQLException
	{
		// Update concurrent users table
		insConcurrentPS.setLong	(1, timestamp);
		insConcurrentPS.setString 	(2, zone);
		insConcurrentPS.setInt 	(3, avgCCU);
		insConcurrentPS.setInt 	(4, maxCCU);
		doUpdate(insConcurrentPS);
	}

	/**
	 * setBoolean binds the flag that is both part of the match key and stored in the new row.
	 */
	public void insertRoomCreatedEvent(long timestamp, String zone, boolean isGame) throws SQLException
	{
		// Update room created table
		insRoomCreatedPS.setLong	(1, timestamp);
		insRoomCreatedPS.setString 	(2, zone);
		insRoomCreatedPS.setBoolean	(3, isGame);
		doUpdate(insRoomCreatedPS);
	}
	
	/**
	 * The int duration is bound with setInt and widened by the BIGINT cast in the statement before
	 * it is summed.
	 */
	public void insertRoomRemovedEvent(long timestamp, String zone, boolean isGame, int duration) throws SQLException
	{
		// Update room removed table
		insRoomRemovedPS.setLong	(1, timestamp);
		insRoomRemovedPS.setString 	(2, zone);
		insRoomRemovedPS.setBoolean (3, isGame);
		insRoomRemovedPS.setInt 	(4, duration);
		doUpdate(insRoomRemovedPS);
	}
	/**
	 * isGame is a boxed Boolean that setBoolean unboxes, so passing null throws
	 * NullPointerException before anything is executed.
	 */
	public void insertRoomJoinedEvent(long timestamp, String zone, String countryCode, Boolean isGame) throws SQLException
	{
		// Update room joined table
		insRoomJoinedPS.setLong	  (1, timestamp);
		insRoomJoinedPS.setString (2, zone);
		insRoomJoinedPS.setString (3, countryCode);
		insRoomJoinedPS.setBoolean(4, isGame);
		doUpdate(insRoomJoinedPS);
	}

	/**
	 * The type and exception text together with the timestamp form the match key of
	 * insExceptionPS.
	 */
	public void insertExceptionEvent(long timestamp, String type, String exception) throws SQLException
	{
		// Update exception table
		insExceptionPS.setLong	  (1, timestamp);
		insExceptionPS.setString (2, type);
		insExceptionPS.setString (3, exception);
		doUpdate(insExceptionPS);
	}

	/**
	 * Every insert path ends here. The affected-row count returned by executeUpdate is discarded,
	 * and errors reach callers only as SQLException.
	 */
	private void doUpdate(PreparedStatement ps) throws SQLException
	{
		ps.executeUpdate();
	}

}
