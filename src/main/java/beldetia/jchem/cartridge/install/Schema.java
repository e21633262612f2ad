package beldetia.jchem.cartridge.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A database schema's model. Upgrading the JChem Cartridge means upgrading one instance
 * of schema into another.
 */
public class Schema {
	static final Logger logger = Logger.getLogger(Schema.class.getName());

	/**
	 * String constants for PL/SQL entity types.
	 */
	private final static String entityTypes[] = { "PACKAGE", "PROCEDURE", "FUNCTION", "TYPE", "OPERATOR" };
	/**
	 * Status constants for upgrade plans
	 */
	private final static int ENTITY_STATUS_INITIAL           = 0;
	private final static int ENTITY_STATUS_PLAN_PREPARED     = 1;
	private final static int ENTITY_STATUS_PLAN_IMPLEMENTED  = 2;
	
	private final static String UNDECLIDENT_MSG_START = "PLS-00201: identifier '";
	private final static String UNDECLCOMPO_MSG_START = "PLS-00302: component '";
	private final static String INVALIDOBJ_MSG_START  = "PLS-00905: object ";
	
	/**
	 * Major version of the connected database.
	 */
	private int        dbMajorVersion;

	/**
	 * Minor version of the connected database.
	 */
	private int        dbMinorVersion;
	
	/**
	 * Flag indicating whether we're DBA or just an ordinary user.
	 */
	private boolean    isDba;
	
	/**
	 * The database account's username.
	 */
	private String     username;

	/**
	 * The database account's password.
	 */
	private String     password;

	/**
	 * The database Oracle hostname.
	 */
	private String     hostname;
	
	/**
	 * Port number where the Oracle TNS Listener answers.
	 */
	private int        port;
	
	/**
	 * Identifier of the database instance to connect to.
	 */
	private String     dbinstance;

	/**
	 * The JDBC connection instance.
	 */
	private Connection conn;

	/**
	 * The sequences defined within this schema.
	 */
	private ArrayList<String> sequences = new ArrayList<String>();

	/**
	 * The PL/SQL objects defined in the Jchem cartridge are mapped as Map&lt;String, List&gt;:
	 * keys are PL/SQL type names, values are lists of PlSqlEntity objects.
	 */
	private Map<String, List<? extends PlSqlEntity>> plSqlEntities = new HashMap<String, List<? extends PlSqlEntity>>();

	/**
	 * Map of String -> ArrayList&lt;PlSqlOperatorBinding&gt;. Keys are operator names. Values are array lists containing all the bindings of an operator.
	 */
	private Map<String, ArrayList<PlSqlOperatorBinding>> allOperatorBindings = new HashMap<String, ArrayList<PlSqlOperatorBinding>>();

	/**
	 * List of newly created PL/SQL entities.
	 */
	private ArrayList<PlSqlEntity> newPlSqlEntities = new ArrayList<PlSqlEntity>();

	/**
	 * Username of the cartridge owner. Used for setting ITYP_OWNER value when collecting JChem indexes.
	 */
	private String cartOwnerName;

	

	/**
	 * Exception class to mark problems during upgrading an entity. 
	 */
	public static class EntityUpgradeException extends SQLException {
		/** The entity in which the problem occurred. It is whether the entity being upgraded
		 *  or any component which the former entity references. */
		protected PlSqlEntity plSqlEntity;
		/** The identifier which the error message contains. */
		protected String identifier;
		/** Exception constructor. */
		public EntityUpgradeException(PlSqlEntity p_plSqlEntity, String sql, String text) {
			super("Error while upgrading " + p_plSqlEntity + " executing " + sql + ":\n" + text);
			if (logger.isLoggable(Level.FINE))
				logger.fine("Error while upgrading " + p_plSqlEntity + " executing " + sql + ":\n" + text);
			plSqlEntity = p_plSqlEntity;
		}
		/**
		 * Extract identifier from message text.
		 * @param template pattern of text to search for.
		 * @param text sql error message text.
		 * @return identifier 
		 */
		protected String extractIdentifier(String template, String text) {
			// Assumes text starts with template; the identifier runs up to the next single quote.
			// For "PLS-00201: identifier 'FOO' must be declared" this yields FOO. If no quote
			// follows, indexOf returns -1 and substring throws.
			String restText = text.substring(template.length());
			int sqPos = restText.indexOf("'");
			return restText.substring(0, sqPos);
		}
	}

	/**
	 * Exception class to mark a problem that arises from the fact that
	 * a PL/SQL entity is referenced which does not exist in the DB.
	 */
	public static class UndeclaredIdentifierException extends EntityUpgradeException {
		public UndeclaredIdentifierException(PlSqlEntity p_plSqlEntity, String sql, String text) {
			super(p_plSqlEntity, sql, text);
			identifier = extractIdentifier(UNDECLIDENT_MSG_START, text);
		}
	}

	/**
	  * Exception class to mark a problem that arises from the fact that
	  * a component of a package is referenced which does not exist in the DB.
	  */
	public static class UndeclaredComponentException extends EntityUpgradeException {
		public UndeclaredComponentException(PlSqlEntity p_plSqlEntity, String sql, String text) {
			super(p_plSqlEntity, sql, text);
			identifier = extractIdentifier(UNDECLCOMPO_MSG_START, text);
		}
	}

	/**
	  * Exception class to mark a problem that arises from the fact that
	  * a referenced object is invalid in the DB.
	  */
	public static class InvalidObjectException extends EntityUpgradeException {
		public InvalidObjectException(PlSqlEntity pPlSqlEntity, String sql, String text) {
			super(pPlSqlEntity, sql, text);
			identifier = extractIdentifier(INVALIDOBJ_MSG_START, text);
		} 
		/** @inheritDoc */
		protected String extractIdentifier(String template, String text) {
			// The object name here is "OWNER.NAME" followed by a space; only the part after the
			// first dot and before the first space is kept. For "PLS-00905: object SCOTT.PKG is
			// invalid" this yields PKG.
			String restText = text.substring(template.length());
			int dotPos = restText.indexOf(".");
			int spacePos = restText.indexOf(" ");
			return restText.substring(dotPos + 1, spacePos);
		}
	}

	/**
	 * PL/SQL error handler with access to the schema in which we are upgrading.
	 */
	public class MyPlSqlErrorHandler implements PlSqlLoader.PlSqlErrorHandler {
		private PlSqlEntity plSqlEntity;
		private String sql;
		/**
		 * Constructor: takes the current PL/SQL entity along with the statement being executed when the error message was raised.
		 * @param plSqlEntity the current PL/SQL entity.
		 * @param sql the sql statement generating the error.
		 */
		public MyPlSqlErrorHandler(PlSqlEntity plSqlEntity, String sql) {
			this.plSqlEntity = plSqlEntity;
			this.sql = sql;
		}
		/**
		 * Method called by the loader when an error message is received.
		 *
		 * Handle specific PL/SQL errors. If the method returns, the error will be just
		 * written to the log.
		 *
		 * @param text The text returned by Oracle.
		 * @throws SQLException if the error should be rethrown, or a more appropriate SQLException should
		 *   be created on behalf of the program.
		 */
		public void handleErrorText(String text) throws SQLException {
			// Only the first 3 lines of the statement go into the exception message to keep it
			// short; the full SQL is in the upgrade step.
			String shortSql = getFirstLines(sql, 3) + " [...]";
			if (text.startsWith(UNDECLIDENT_MSG_START)) {
				throw new UndeclaredIdentifierException(plSqlEntity, shortSql, text);
			} else if (text.startsWith(UNDECLCOMPO_MSG_START)) {
				throw new UndeclaredComponentException(plSqlEntity, shortSql, text);
			} else if (text.startsWith(INVALIDOBJ_MSG_START)) {
				throw new InvalidObjectException(plSqlEntity, shortSql, text);
			} else {
				if (logger.isLoggable(Level.FINEST))
					logger.finest("Error text couldn't be handled `" + text + "`");
			}
		}
	}

	/**
	 * Extract the first n lines of a string.
	 * 
	 * @param s the string to be shortened.
	 * @param n the number of lines to leave.
	 * @return the first n lines of the original text.
	 */
	private String getFirstLines(String s, int n) {
		String ls = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new StringReader(s));
		try {
			String line;
			line = br.readLine();
			// At most n lines are taken; joined with the platform line separator, with no trailing
			// separator.
			for (int i = 0; i < n && line != null; ++i) {
				if (sb.length() > 0) {
					sb.append(ls);
				}
				sb.append(line);
				line = br.readLine();
			}
			return sb.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Base class for a generic PL/SQL entity.
	 */
	private abstract class PlSqlEntity {
		/**
		 * A PL/SQL object may need several upgrade steps. They are collected and executed at once
		 * in order to minimize the number of model consistency problems.
		 */
		protected ArrayList<UpgradeStep> upgradeSteps = new ArrayList<UpgradeStep>();

		/** PL/SQL type name of the entity (FUNCTION, PROCEDURE, PACKAGE etc.) */
		protected String entityTypeName;

		/** Name of the PL/SQL object. */
		protected String name;

		/** Source of the PL/SQL object. In case of packages, this is the package header. */
		protected String source;

		/** Package body, or empty for other PL/SQL object types. */
		protected String body;

		/** Status of the upgrade plan for the current PL/SQL entity. */
		protected int status = ENTITY_STATUS_INITIAL;

		/**
		 * An upgrade step specifies a SQL statement to be executed for upgrading a PL/SQL entity.
		 */
		protected class UpgradeStep {
			private Schema targetSchema;
			private String sql;
			private Callable<Object> precond;
			private boolean done;

			/**
			 * Constructor: takes a SQL statement.
			 * UpgradeStep objects of the same PlSqlEntity are performed in the same order as they
			 * were added to the PlSqlEntity.
			 */
			public UpgradeStep(Schema targetSchema, String sql, Callable<Object> precond) {
				this.targetSchema = targetSchema;
				this.sql = sql;
				this.precond = precond;
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Upgrade step created for " + name + "(" + entityTypeName  + "): " + sql);
				}
			}
			public UpgradeStep(Schema targetSchema, String sql) {
				this(targetSchema, sql, null);
			}

			/**
			 * Performs this upgrade step.
			 * @throws Exception SQLException, Callable.call()'s possible Exception.
			 */
			public void perform() throws Exception {
				if (done) {
					if (logger.isLoggable(Level.FINE))
						logger.fine(this + " already done");
					return;
				}
				if (precond != null) {
					precond.call();
				}
				executeSql(targetSchema, sql);
				done = true;
			}

			/**
			 * String representation: its SQL.
			 * @return SQL code in the current step.
			 */
			public String toString() {
				return sql;
			}
		}
	
		/**
		 * Constructor. The body of the PL/SQL entity is assumed to be optional.
		 * 
		 * @param entityTypeName String literal for the PL/SQL type being covered by this instance.
		 * @param name PL/SQL name of the covered entity.
		 * @throws SQLException in case anything is wrong.
		 */
		public PlSqlEntity(String entityTypeName, String name) throws SQLException {
			this(entityTypeName, name, false);
		}

		/**
		 * Constructor. 
		 * 
		 * @param entityTypeName String literal for the PL/SQL type being covered by this instance.
		 * @param name PL/SQL name of the covered entity.
		 * @param cannotHaveBody if this flag is set to true, the PL/SQL entity must not have a body part.
		 * @throws SQLException in case anything is wrong.
		 */
		public PlSqlEntity(String entityTypeName, String name, boolean cannotHaveBody)
			throws SQLException
		{
			this.entityTypeName = entityTypeName;
			this.name = name;
			this.source = getSource(entityTypeName);
			if (! cannotHaveBody) {
				this.body = getSource(entityTypeName + " BODY");
			}
		}

		/**
		 * Get source for the entity from the DB. Returns a string containing the
		 * whole retrieved source.
		 * 
		 * @param typeType String indicating which type of source is being requested (body, source etc.)
		 * @return the source code for the current PL/SQL argument.
		 * @throws SQLException in case anything is wrong.
		 */
		protected String getSource(String typeType) throws SQLException {
			StringBuffer buffer = new StringBuffer();
			String sql = "select text from all_source where owner = upper(?) and name = upper(?) and type = upper(?) order by line";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			try {
				int paramIdx = 1;
				pstmt.setString(paramIdx++, username);
				pstmt.setString(paramIdx++, name);
				pstmt.setString(paramIdx++, typeType);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next())
					buffer.append(rs.getString(1));
			} finally {
				pstmt.close();
			}
			// An empty result means no such object of this type; null is returned, so hasBody() is
			// false and a create plan for a missing header throws.
			if (buffer.length() == 0) {
				if (logger.isLoggable(Level.FINE))
					logger.fine(username + " could not find definition for " + typeType + ": " + username + "." + name + ". Skipping...");
				return null;
			}
			return buffer.toString();
		}

		/**
		 * Placeholder for inserting schema qualifiers into names of our included entities;
		 * currently always returns an empty string.
		 * @param text String in which schema qualifiers must be inserted.
		 * @param body Insert the qualifiers into the body.
		 * @return an empty string
		 */
		public String insertSchemaQualif(String text, boolean body) {
			StringBuffer buffer = new StringBuffer();
			return buffer.toString();
		}

		/**
		 * Prepare the upgrade plan for CREATING the current object. It should be CREATE OR REPLACE if
		 * supported by Oracle.
		 * The plan consists of UpgradeStep objects that are of little number, preferably one step for one
		 * PL/SQL entity.
		 * @param targetSchema the schema in which the current object shall be created. 
		 * @throws SQLException in case anything is wrong.
		 */
		public void prepareCreatePlan(Schema targetSchema) throws SQLException {
			if (source == null)
				throw new RuntimeException("No source for " + name + " of PL/SQL type " + entityTypeName + " (" + getClass().getName() + ")");
			// The header must be created before the body; steps run in the order they are added.
			createUpgradeStep(targetSchema, "create or replace " + source);
			if (hasBody())
				createUpgradeStep(targetSchema, "create or replace " + body);
			// Registers the entity as pending creation in the target schema, so it can be found
			// when another entity fails to compile because this one is missing.
			targetSchema.add(this);
		}

		/**
		 * Prepare an upgrade plan for DROPPING the current function, operator etc. in the current schema.
		 * The plan consists of UpgradeStep objects that are of little number, preferably one step for one
		 * PL/SQL entity.
		 * @throws SQLException in case anything is wrong.
		 */
		public void prepareDropPlan() throws SQLException {
			createUpgradeStep("drop " + entityTypeName + " " + name);
		}

		/**
		 * Returns true if the current PL/SQL entity has a body part, false otherwise.
		 *
		 * @return whether the current entity has a body part.
		*/
		public boolean hasBody() {
			return body != null && body.length() > 0;
		}
		
		/**
		 * Executes a SQL statement in the target schema and checks the compilation
		 * errors of the current PL/SQL entity afterwards.
		 *
		 * @param targetSchema schema to execute the statement in.
		 * @param sql SQL statement to be executed.
		 * @throws SQLException if the execution of the statement is unsuccessful.
		 */
		protected void executeSql(Schema targetSchema, String sql) throws SQLException {
			targetSchema.executeSql(sql);
			checkErrors(targetSchema, sql);
		}

		/**
		 * Checks errors of compiling the current PL/SQL entity.
		 *
		 * @param targetSchema target database schema.
		 * @param sql SQL statement that generates the errors to check.
		 * @throws SQLException if some problems occurred during the check.
		 */
		private void checkErrors(Schema targetSchema, String sql) throws SQLException {
			String type = entityTypeName;
			// A statement that contains the whole body text is taken to be the body's create
			// statement, so compile errors are looked up for the "<TYPE> BODY" object instead of
			// the header.
			if (sql != null && body != null && sql.indexOf(body) > -1) {
				type = type + " BODY";
			}
			PlSqlLoader.checkErrors(
				targetSchema.conn,
				targetSchema.username,
				type,
				name,
				new MyPlSqlErrorHandler(this, sql));
		}

		/**
		 * Implement the upgrade plan. Depending on the entity's current status, this can mean
		 * an execution of the pending upgrade plan, or nothing.
		 * @throws Exception SQLException, Callable.call()'s possible Exception.
		 */
		public void implementPlan() throws Exception {
			switch (status) {
			case ENTITY_STATUS_INITIAL:
				throw new IllegalStateException("Entity " + name + " is in initial state.");
			case ENTITY_STATUS_PLAN_PREPARED:
				performUpgradeSteps();
				return;
			case ENTITY_STATUS_PLAN_IMPLEMENTED:
				if (logger.isLoggable(Level.FINER))
					logger.finer("Upgrade plan for " + name + " already successfully implemented.");
				return;
			default:
				throw new IllegalStateException("Uknown status: " + status);
			}
		}

		/**
		 * Execute the collected upgrade steps in their order of storing them.
		 * @throws Exception SQLException, Callable.call()'s possible Exception.
		 */
		private void performUpgradeSteps() throws Exception {
			Iterator<UpgradeStep> iterator = upgradeSteps.iterator();
			while (iterator.hasNext()) {
				UpgradeStep step = iterator.next();
				step.perform();
			}
			status = ENTITY_STATUS_PLAN_IMPLEMENTED;
		}

		/**
		 * Adds an UpgradeStep object to the entity's list of upgrade steps.
		 * @param sql SQL statement containing the upgrade statement in the current schema.
		 */
		protected void createUpgradeStep(String sql) {
			createUpgradeStep(Schema.this, sql);
		}

		/**
		 * Adds an UpgradeStep object to the entity's list of upgrade steps.
		 * @param targetSchema schema to execute the statement on.
		 * @param sql SQL statement containing the upgrade statement
		 */
		protected void createUpgradeStep(Schema targetSchema, String sql) {
			createUpgradeStep(targetSchema, sql, null);
		}

		/**
		 * Adds an UpgradeStep object with precondition to the entity's list of upgrade steps.
		 * @param targetSchema schema to execute the statement on.
		 * @param sql SQL statement containing the upgrade statement
		 * @param precond precondition called before the statement, may be null.
		 */
		protected void createUpgradeStep(Schema targetSchema, String sql, Callable<Object> precond) {
			upgradeSteps.add(new UpgradeStep(targetSchema, sql, precond));
		}
	
		/**
		 * Prepare an upgrade plan for the current entity based on a newer PlSqlEntity. The plan is to
		 * update the current entity to match the definition of parameter 'newVersion'.
		 * @param newVersion the newer entity version based on which the current object shall be updated.
		 * @throws SQLException 
		 */
		public abstract void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException;

		/**
		 * Gives back a string containing name of this PL/SQL entity.
		 * @return the name of this PL/SQL entity.
		 */
		public String toString() {
			return name;
		}
	}

	/**
	 * A PL/SQL procedure, function or package.
	 */
	private class PlSqlProgram extends PlSqlEntity {

		/**
		 * Constructor: takes the name and type of the PL/SQL object to create.
		 *
		 * @param entityTypeName type of the program: function, procedure etc.
		 * @param name name of the program.
		 * @param cannotHaveBody the current program must not have a body part if this parameter is true. 
		 * @throws SQLException in case anything is wrong.
		 */
		public PlSqlProgram(String entityTypeName, String name, boolean cannotHaveBody)
			throws SQLException {
			super(entityTypeName, name, cannotHaveBody);
		}

		/** @inheritDoc */
		public void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException {
			// The new source always replaces the old one; when the new version has no body but the
			// old one did, the old body is dropped first so that it does not stay behind against
			// the new header.
			source = newVersion.source;
			if (! newVersion.hasBody() && hasBody()) {
				// The new version has no body: drop the old body first.
				createUpgradeStep("drop " + entityTypeName + " body " + name);
			}
			body = newVersion.body;
			prepareCreatePlan(Schema.this);
		}
	}
	
	/**
	 * A PL/SQL object type.
	 */
	private class PlSqlObjectType extends PlSqlEntity {
		/** List of the type attributes with data types. */
		private ArrayList<String> attributes;
		
		/** Method declarations. */
		private ArrayList<String> functionDeclarations;

		/** @inheritDoc */
		public PlSqlObjectType(String name) throws SQLException {
			super("TYPE", name);
			this.attributes = getAttributes();
			functionDeclarations = getMethodDeclarations();
		}
		/**
		 * Collects the list of type attributes in the current object.
		 * @return the attribute names and their attached data types. 
		 * @throws SQLException if trouble occurs during DB communication.
		 */
		private ArrayList<String> getAttributes() throws SQLException {
			ArrayList<String> def = new ArrayList<String>();
			String sql = "select attr_name, attr_type_owner, attr_type_name, length, precision, scale from all_type_attrs where owner = upper(?) and type_name = upper(?) order by attr_no";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			try {
				int paramIdx = 1;
				pstmt.setString(paramIdx++, username);
				pstmt.setString(paramIdx++, name);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append(rs.getString("attr_name")).append(" ");
					String attribTypeOwner = rs.getString("attr_type_owner");
					if (attribTypeOwner != null) {
						// Only SYS-owned attribute types get an owner prefix; types from other
						// schemas are written unqualified.
						if (attribTypeOwner.equals("SYS"))
							buffer.append(attribTypeOwner).append(".");
					}
					buffer.append(rs.getString("attr_type_name"));
					
					int length = rs.getInt("length");
					if (rs.wasNull()) {
						length = -1;
					}
					// A NULL length is turned into -1 so that it is left out; a non-null length
					// gives e.g. "NAME VARCHAR2(30)".
					if (length > -1) {
						buffer.append("(").append(length).append(")");
					}
					
					int precision = rs.getInt("precision");
					if (rs.wasNull()) {
						precision = -1;
					}
					// Precision and scale give e.g. "PRICE NUMBER(10,2)", or "NUMBER(10)" when
					// scale is NULL.
					if (precision > -1) {
						buffer.append("(").append(precision);
						int scale = rs.getInt("scale");
						if (rs.wasNull()) {
							scale = -1;
						}
						if (scale > -1) {
							buffer.append(",").append(scale);
						}
						buffer.append(")");
					}
					
					def.add(buffer.toString());
				}
			} finally {
				pstmt.close();
			}
			return def;
		}

		/**
		 * Collects the list of member functions of the type of this PlSqlObjectType instance.
		 * @return the member functions' declarations.
		 * @throws SQLException if trouble occurs during DB communication.
		 */
		private ArrayList<String> getMethodDeclarations() throws SQLException {
			ArrayList<String> def = new ArrayList<String>();
			String paramSql = "select distinct param_name, param_no, param_mode, param_type_owner, param_type_name from all_method_params " +
				" where owner = upper(?) and type_name = upper(?) and method_name = upper(?) and method_no = ? order by param_no";
			PreparedStatement paramPstmt = conn.prepareStatement(paramSql);
			try {
				String methodSql = "select method_name, method_no from all_type_methods where owner = upper(?) and type_name = upper(?) order by method_name, method_no";
				PreparedStatement methodPstmt = conn.prepareStatement(methodSql);
				try {
					int paramIdx = 1;
					methodPstmt.setString(paramIdx++, username);
					methodPstmt.setString(paramIdx++, name);
					ResultSet rs = methodPstmt.executeQuery();
					while (rs.next()) {
						String methodName = rs.getString(1);
						int methodNo = rs.getInt(2);
						String methodParams = getMethodParams(paramPstmt, methodName, methodNo);
						// Each method is rebuilt as a FUNCTION returning NUMBER whatever its real
						// return type, so comparison and add/drop work on this normalised text
						// only.
						def.add("FUNCTION " + methodName + "(" + methodParams + ") RETURN NUMBER");
					}
				} finally {
					methodPstmt.close();
				}
			} finally {
				paramPstmt.close();
			}

			return def;
		}
		/**
		 * Collects the parameters of the member function specified.
		 * @param paramPstmt PreparedStatement assigned to the sql to collect parameters.
		 * @param methodName name of the method.
		 * @param methodNo number of the method.
		 * @return comma-separated list of the collected parameters.
		 * @throws SQLException if trouble occurs during DB communication.
		 */
		private String getMethodParams(PreparedStatement paramPstmt, String methodName, int methodNo) throws SQLException {
			StringBuffer buffer = new StringBuffer();
			int paramIdx = 1;
			paramPstmt.setString(paramIdx++, username);
			paramPstmt.setString(paramIdx++, name);
			paramPstmt.setString(paramIdx++, methodName);
			paramPstmt.setInt(paramIdx++, methodNo);
			ResultSet rs = paramPstmt.executeQuery();
			while (rs.next()) {
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(rs.getString("param_name")).append(" ");
				String paramMod = rs.getString("param_mode");
				if (paramMod != null) {
					buffer.append(paramMod).append(" ");
				}
				String paramTypeOwner = rs.getString("param_type_owner");
				if (paramTypeOwner != null) {
					if (paramTypeOwner.equals("SYS"))
						buffer.append(paramTypeOwner).append(".");
				}
				buffer.append(rs.getString("param_type_name"));
			}
			return buffer.toString();
		}
				
		/** @inheritDoc */
		public void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException {
			PlSqlObjectType newObjectType = (PlSqlObjectType)newVersion;

			/* Handle new attributes and attributes having new data type */
			upgradeAttribOrFuncDeclarations(attributes, newObjectType.attributes, true);

			/* Handle added or dropped member functions */
			upgradeAttribOrFuncDeclarations(functionDeclarations, newObjectType.functionDeclarations, false);

			// The body is always recreated when the new version has one, even if attributes and
			// methods did not change.
			if (newObjectType.hasBody()) {
				if (logger.isLoggable(Level.FINEST))
					logger.finest("Creating upgrade step for the body of " + name + "...");
				body = newObjectType.body;
				createUpgradeStep("create or replace " + newObjectType.body);
			}
		}

		/**
		 * Handles type upgrades where some attribute of member functions is added or dropped.
		 * @param currentDeclarations current list of attributes or functions (depending on 'attributes' parameter'
		 * @param newDeclarations upgraded list of attributes or functions 
		 * @param attributes true if this method is called for an attribute list, false if for a function list 
		 * @throws SQLException if trouble occurs during DB communication.
		 */
		private void upgradeAttribOrFuncDeclarations(ArrayList<String> currentDeclarations, ArrayList<String> newDeclarations, boolean attributes) throws SQLException {
			ArrayList<String> toAdd = new ArrayList<String>();
			ArrayList<String> toDrop = new ArrayList<String>();
			
			Iterator<String> iter = currentDeclarations.iterator();
			while (iter.hasNext()) {
				String def = iter.next();
				// Attributes and methods are compared as whole strings, so a changed data type
				// shows up as one drop plus one add of the same name.
				if (! newDeclarations.contains(def)) {
					toDrop.add(def);
				}
			}
			iter = newDeclarations.iterator();
			while (iter.hasNext()) {
				String def = iter.next();
				if (! currentDeclarations.contains(def)) {
					toAdd.add(def);
				}
			}

			// Nothing to alter when both lists match; no ALTER TYPE step is created.
			if (toAdd.size() == 0 && toDrop.size() == 0) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Old and new " + name + " definitions are identical");
				}
				return;
			}
			if (logger.isLoggable(Level.INFO)) {
				logger.info(name + ": " +
						currentDeclarations.size() + " " + (attributes ? "attributes" : "methods") + " in the old JChem Cartridge version, " + newDeclarations.size() + " " + (attributes ? "attributes" : "methods") + " in the new JChem Cartridge version ; " +
						toAdd.size() + " " + (attributes ? "attribute(s)" : "method(s)") + " to add, " + toDrop.size() + " " + (attributes ? "attribute(s)" : "method(s)") + " to drop");
			}
			addDropTypeComponentDefs(toAdd, toDrop, attributes);
		}

		/**
		 * Adds and drops type components in one ALTER TYPE statement.
		 * @param toAdd list of type components to be added.
		 * @param toDrop list of type components to be dropped.
		 * @param attrib attrib is true if adding attribs, false if adding functions.
		 * @throws SQLException if trouble occurs during DB communication.
		 */
		private void addDropTypeComponentDefs(ArrayList<String> toAdd, ArrayList<String> toDrop, boolean attrib) throws SQLException {
			boolean start = true;
			StringBuffer buffer = new StringBuffer("alter type ");
			buffer.append(username).append(".").append(name).append(" ");
			Iterator<String> iter = toDrop.iterator();
			while (iter.hasNext()) {
				if (start)
					start = false;
				else
					buffer.append(", ");
				String typeComponentDef = iter.next();
				buffer.append("drop ");
				if (attrib) {
					buffer.append("attribute ");
					// An attribute definition starts with its name followed by a space, as built
					// in getAttributes(), so the first word is the attribute name.
					int wordEnd = typeComponentDef.indexOf(' ');
					String attribName = typeComponentDef.substring(0, wordEnd);
					buffer.append(" ").append(attribName);
				} else {
					buffer.append(membershipModifier(typeComponentDef));
					buffer.append(" ").append(typeComponentDef);
				}
			}
			iter = toAdd.iterator();
			while (iter.hasNext()) {
				if (start)
					start = false;
				else
					buffer.append(", ");
				String typeComponentDef = iter.next();
				buffer.append("add ");
				if (attrib) {
					buffer.append("attribute ");
				} else {
					buffer.append(membershipModifier(typeComponentDef));
				}
				buffer.append(" ").append(typeComponentDef);
			}
			// CASCADE propagates the type change to dependent types and tables.
			buffer.append(" cascade");
			createUpgradeStep(buffer.toString());
		}

		/**
		 * Constructs membership modifier (member or static) for the given method
		 * declaration.
		 * @param methodDef method definition.
		 * @return the appropriate modifier depending on the name of the method. 
		 */
		private String membershipModifier(String methodDef) {
			String memberFunctions[] = {
					"ODCIINDEXFETCH",
					"ODCIINDEXCLOSE",
					"ODCISTATS"
			};
			for (int i = 0; i < memberFunctions.length; i++) {
				String f = memberFunctions[i];
				// Substring match on the definition text: any method whose text contains one of
				// these names is a member method, all others are static.
				if (methodDef.indexOf(f) > -1)
					return "member";
			}
			return "static";
		}
	}

	/**
	 * PL/SQL operator binding container class.
	 */
	private class PlSqlOperatorBinding {
		/** Name of the Oracle operator. */
		public String                   operatorName;
		/** The argument types (data types) of the operator. */
		public ArrayList<String>        argumentTypes = new ArrayList<String>();
		/** The binding number (#) of the operator which is relevant inside an operator. */
		public int                      bindingNo;
		/** PL/SQL function name. */
		public String                   functionName;
		/** Return type of the operator binding. */
		public String                   returnType;
		/** Context clause used with extensible indexes in CREATE or ALTER INDEXTYPE statements. */
		public String                   contextClause;

		/**
		 * Constructor: initialize by collecting this binding's attributes from the DB.
		 * @param bindingNo numerical ID of the binding.
		 * @param operatorName name of the operator.
		 * @throws SQLException if trouble while collecting this binding from the DB.
		 */
		public PlSqlOperatorBinding(int bindingNo, String operatorName) throws SQLException {
			this.operatorName = operatorName;
			this.bindingNo = bindingNo;
			init(operatorName);
		}

		/**
		 * Collect this operator binding from the data dictionary.
		 * @param operatorName name of the current operator.
		 * @throws SQLException if trouble while communicating with the DB.
		 */
		public void init(String operatorName) throws SQLException {
			String sql = "select function_name, return_schema, return_type, implementation_type, property from all_opbindings where owner = upper(?) and operator_name = upper(?) and binding# = ?";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			try {
				pstmt.setString(1, username);
				pstmt.setString(2, operatorName);
				pstmt.setInt(3, bindingNo);
				ResultSet rs = pstmt.executeQuery();
				// Exactly one row is expected per binding number; zero or more than one row is
				// treated as a broken dictionary state.
				if (! rs.next()) {
					throw new RuntimeException("No bindings returned for operator=" + operatorName);
				}
				String retSchema = rs.getString("return_schema");
				// The return type must belong to this schema, because the generated statements use
				// the bare return type name without a schema prefix.
				if (retSchema != null && ! retSchema.equals(username)) {
					throw new RuntimeException("Return schema for operator " + operatorName + " is different from schema " + username);
				}
				functionName = rs.getString("function_name");				
				returnType = rs.getString("return_type");
				String implementationType = rs.getString("implementation_type");
				String property = rs.getString("property");
				// Only the index context property is supported; the implementation type becomes
				// the scan context, giving e.g. "with index context, scan context MY_IMPL".
				if (property != null) {
					if (! property.equals("WITH INDEX CONTEXT"))
						throw new IllegalArgumentException("Unexpected operator binding property for " + username + "." + operatorName + ": " + property);
					contextClause = "with index context, scan context " + implementationType;
				}
				if (rs.next()) {
					throw new RuntimeException("Too many bindings returned for operator=" + operatorName);
				}
			} finally {
				pstmt.close();
			}
		}

		/**
		 * String representation of the argument list of the binding.
		 * @return the argument list of the argument as a string.
		 */
		protected String argListString() {
			StringBuffer argTypeBuffer = new StringBuffer();
			Iterator<String> iterator = argumentTypes.iterator();
			while (iterator.hasNext()) {
				String type = iterator.next();
				if (argTypeBuffer.length() > 0) {
					argTypeBuffer.append(',');
				}
				argTypeBuffer.append(type);
			}
			return argTypeBuffer.toString();
		}
		
		/**
		 * ALTER OPERATOR 'add' statement.
		 * @return the string to use in an ALTER OPERATOR's add statement.
		 */
		public String toAddString() {
			return "add binding " + toString();
		}

		/**
		 * ALTER OPERATOR 'drop' statement.
		 * @return the string to use in an ALTER OPERATOR's drop statement.
		 */
		public String toDropString() {
			return "drop binding (" + argListString() + ")";
		}

		/**
		 * Returns the string form of the current binding: argument list, return type,
		 * context clause and implementing function.
		 * @return the current binding represented as a string. 
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("(").append(argListString()).append(") return ");
			buffer.append(returnType);
			if (contextClause != null)
				buffer.append(" ").append(contextClause);
			if (functionName != null)
				buffer.append(" using ").append(functionName);
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Returning '" + buffer + "'...");
			return buffer.toString();
		}

		/**
		 * Returns full string representation of the current binding: includes the operator's
		 * name as well as the other attributes.
		 * @return the full string representation of the current binding.
		 */
		public String toFullString() {
			return operatorName + toString();
		}

		/**
		 * Equality method; returns true only if toFullString() returns the same strings for both
		 * operators.
		 */
		public boolean equals(Object obj) {
			// Equality and hashing both use the full string (operator name plus argument types,
			// return type, context and function), so two bindings with the same signature but a
			// different implementation function count as different: one is dropped and one is
			// added.
			if (!(obj instanceof PlSqlOperatorBinding))
				return false;
			PlSqlOperatorBinding other = (PlSqlOperatorBinding)obj;
			return this.toFullString().equals(other.toFullString());
		}

		/**
		 * Hash code computing method in accordance with equals().
		 */
		public int hashCode() {
			return toFullString().hashCode();
		}
	}

	/**
	 * A PL/SQL operator with the list of its bindings.
	 */
	private class PlSqlOperator extends PlSqlEntity {
		/** List of all the bindings for this operator. */
		private ArrayList<PlSqlOperatorBinding> bindings;

		/** @inheritDoc */
		public PlSqlOperator(String name) throws SQLException {
			super("OPERATOR", name);
			this.bindings = collectOpBindings();
		}

		private ArrayList<PlSqlOperatorBinding> collectOpBindings() throws SQLException {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Collecting bindings for " + name);
			}
			ArrayList<PlSqlOperatorBinding> l = new ArrayList<PlSqlOperatorBinding>();
			String sql = "select binding#, argument_type from all_oparguments where owner = upper(?) and" +
					" operator_name = upper(?) order by binding#, position";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			try {
				int paramIdx = 1;
				pstmt.setString(paramIdx++, username);
				pstmt.setString(paramIdx++, name);
				ResultSet rs = pstmt.executeQuery();
				PlSqlOperatorBinding currentBinding = null;
				while (rs.next()) {
					int bindingNo = rs.getInt("binding#");
					String argType = rs.getString("argument_type");
					// Rows are ordered by binding# and position, so a change in binding# starts a
					// new binding and the argument types of each binding stay in positional order.
					if (currentBinding == null || currentBinding.bindingNo != bindingNo) {
						if (currentBinding != null) {
							l.add(currentBinding);
						}
						currentBinding = new PlSqlOperatorBinding(bindingNo, name);
					}
					// Each row contributes one argument type; the binding's other attributes were
					// loaded by its constructor.
					currentBinding.argumentTypes.add(argType);
				}
				if (currentBinding != null) {
					l.add(currentBinding);
				}
			} finally {
				pstmt.close();
			}
			// Registers this operator's bindings by name so that index types collected later can
			// look them up by binding number.
			allOperatorBindings.put(name, l);
			return l;
		}

		/** @inheritDoc */
		public void prepareCreatePlan(Schema targetSchema) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("create or replace operator ");
			buffer.append(targetSchema.username).append(".").append(name);
			buffer.append(" binding\n");
			int l = buffer.length();
			Iterator<PlSqlOperatorBinding> iterator = bindings.iterator();
			while (iterator.hasNext()) {
				if (buffer.length() > l)
					buffer.append(",");
				PlSqlOperatorBinding b = iterator.next();
				buffer.append(b);
			}
			createUpgradeStep(targetSchema, buffer.toString());
			targetSchema.add(this);
		}

		/** @inheritDoc */
		public void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException {
			PlSqlOperator newOpVersion = (PlSqlOperator)newVersion;
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Upgrading operator " + name + ". Number of current bindings: " + this.bindings.size() +
						", number of new bindings: " + newOpVersion.bindings.size());
			Iterator<PlSqlOperatorBinding> i = this.bindings.iterator();
			while (i.hasNext()) {
				PlSqlOperatorBinding currentBinding = i.next();
				// remove() both tests membership and consumes the match, so what is left in the
				// new operator's list afterwards is exactly the set of bindings to add. This
				// mutates newVersion's list, so the new schema's model cannot be reused for
				// another upgrade.
				if (! newOpVersion.bindings.remove(currentBinding)) {
					dropBinding(currentBinding);
				}
			}

			Iterator<PlSqlOperatorBinding> iterator = newOpVersion.bindings.iterator();
			while (iterator.hasNext()) {
				PlSqlOperatorBinding newBinding = iterator.next();
				String stmt = "alter operator " + username + "." + name + " " + newBinding.toAddString();
				// Before database major version 10, operator bindings cannot be altered by this
				// code; the statement is passed in the exception so it can be run by hand.
				if (dbMajorVersion < 10)
					throw new ManualUpgradeNeededException(dbMajorVersion, dbMinorVersion, stmt);
				createUpgradeStep(stmt);
			}
		}

		private void dropBinding(PlSqlOperatorBinding currentBinding) throws SQLException {
			String stmt = "alter operator " + username + "." + name + " " + currentBinding.toDropString();
			if (dbMajorVersion < 10)
				throw new ManualUpgradeNeededException(dbMajorVersion, dbMinorVersion, stmt);
			createUpgradeStep(stmt);
		}
		
		/** @inheritDoc */
		public void prepareDropPlan() throws SQLException {
			createUpgradeStep(Schema.this, "drop operator " + username + "." + name + " force");
		}

		/** @inheritDoc */
		public boolean equals(Object obj) {
			if (! (obj instanceof PlSqlOperator))
				return false;
			PlSqlOperator other = (PlSqlOperator)obj;
			// Compares names and binding lists in order; hashCode is not overridden to match.
			return other.name.equals(this.name) && other.bindings.equals(this.bindings);
		}
	}

	/**
	 * PL/SQL index type with the operator bindings assigned to it.
	 */
	private class PlSqlIndexType extends PlSqlEntity {
		/** Name of the PL/SQL implementation type to use for this indextype. */
		private String implementationName;
		/** List of PlSqlOperatorBinding objects assigned to this index type. */
		private ArrayList<PlSqlOperatorBinding> operatorBindings = new ArrayList<PlSqlOperatorBinding>();
		/** Local or other type of partitioning for this index type? */
		private String partitioning;
		/** When changing the bindings assigned to an index type, there may be a second phase
		 *  to add new bindings. The current step performs dropping the unnecessary bindings. */
		private PlSqlEntity.UpgradeStep dropBindingsStep;

		/** @inheritDoc */
		public PlSqlIndexType(String name, String implementationName, String partitioning) throws SQLException {
			super("INDEXTYPE", name);
			this.implementationName = implementationName;
			this.partitioning = partitioning;
			String sql = "select operator_name, binding# from" +
					" all_indextype_operators where owner = upper(?) and" +
					" indextype_name = upper(?) and operator_schema = upper(?)";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			try {
				int paramIdx = 1;
				pstmt.setString(paramIdx++, username);
				pstmt.setString(paramIdx++, name);
				pstmt.setString(paramIdx++, username);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					String operatorName = rs.getString("operator_name");
					int bindingNo = rs.getInt("binding#");
					putSignature(operatorName, bindingNo);
				}
			} finally {
				pstmt.close();
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Operator " + username + "." + name + " has "+operatorBindings.size()+" operator binding(s) assigned to it");
			}
		}

		/**
		 * Adds a PlSqlOperatorBinding to this index type. This is described by the argument types and
		 * the OperatorName.
		 *
		 * @param operatorName the name of the operator.
		 * @param bindingNo the number of the binding to add.
		 */
		private void putSignature(String operatorName, int bindingNo) {
			ArrayList<PlSqlOperatorBinding> bindings = allOperatorBindings.get(operatorName);
			// Throws if the operator was not collected before the index type. A binding number not
			// found in the list is silently skipped.
			if (bindings == null)
				throw new RuntimeException("Bindings for " + operatorName +
						" not found amongst " + operatorBindings.size() + " bindings.");
			Iterator<PlSqlOperatorBinding> iterator = bindings.iterator();
			while (iterator.hasNext()) {
				PlSqlOperatorBinding binding = iterator.next();
				if (bindingNo == binding.bindingNo) {
					operatorBindings.add(binding);
					return;
				}
			}
		}

		/**
		 * Creates the PL/SQL statement to create the Indextype.
		 * @throws SQLException if trouble during executing statements in Oracle.
		 */
		public void create() throws SQLException {
			prepareCreatePlan(Schema.this);
		}

		/** @inheritDoc */
		public void prepareCreatePlan(Schema targetSchema) throws SQLException {
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("create or replace indextype ");
			sqlBuffer.append(targetSchema.username).append(".").append(name);
			sqlBuffer.append(" for ");
			boolean  startSigList = true;
			Iterator<PlSqlOperatorBinding> iter = operatorBindings.iterator();
			while (iter.hasNext()) {
				PlSqlOperatorBinding signature = iter.next();
				if (startSigList) {
					startSigList = false;
				} else {
					sqlBuffer.append(",");
				}
				sqlBuffer.append("\n").append(signature.operatorName);
				sqlBuffer.append("(").append(signature.argListString()).append(")");
			}
			// Nothing separates the last binding's ")" from "using"; the statement relies on the
			// database accepting that.
			sqlBuffer.append("using ").append(implementationName).append("\n");
			if(partitioning != null) {
				if (partitioning.equals("RANGE")) {
					sqlBuffer.append("with local range partition");
				} else {
					throw new IllegalArgumentException("Unexpected partitioning scheme: " + partitioning);
				}
			}
			createUpgradeStep(targetSchema, sqlBuffer.toString());
			targetSchema.add(this);
		}

		/** @inheritDoc */
		public void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException {
			ArrayList<PlSqlOperatorBinding> dropList = new ArrayList<PlSqlOperatorBinding>();
			ArrayList<PlSqlOperatorBinding> addList = new ArrayList<PlSqlOperatorBinding>();
			PlSqlIndexType newIdxTypVersion = (PlSqlIndexType)newVersion;
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Upgrading index type " + name + ". Number of current operator signatures: " + this.operatorBindings.size() +
						", number of new operator signatures: " + newIdxTypVersion.operatorBindings.size());
			Iterator<PlSqlOperatorBinding> iterator = this.operatorBindings.iterator();
			while (iterator.hasNext()) {
				PlSqlOperatorBinding currentBinding = iterator.next();
				// Same consume-on-match pattern as for operators: what is left in the new
				// version's list afterwards is what must be added. Matching uses
				// PlSqlOperatorBinding.equals(), that is, the full string form.
				if (! newIdxTypVersion.operatorBindings.remove(currentBinding)) {
					dropList.add(currentBinding);
				} else {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest(currentBinding + " needs not to be dropped.");
					}
				}
			}

			if (logger.isLoggable(Level.FINEST))
				logger.finest("Index type " + name  + ". Number of current operator signatures: " + this.operatorBindings.size() +
						", number of new operator signatures: " + newIdxTypVersion.operatorBindings.size());
			Iterator<PlSqlOperatorBinding> iterator1 = newIdxTypVersion.operatorBindings.iterator();
			while (iterator1.hasNext()) {
				addList.add(iterator1.next());
			}
			dropAndAddBindings(dropList, addList);
		}
		
		/**
		 * Drop and add operator bindings. The drop is kept as a separate step performed
		 * by performDropBindingsStep(); the add becomes an upgrade step.
		 * @param dropList list of operator bindings to drop.
		 * @param addList list of operator bindings to add.
		 * @throws SQLException if executing ALTER INDEXTYPE fails.
		 */
		private void dropAndAddBindings(ArrayList<PlSqlOperatorBinding> dropList, ArrayList<PlSqlOperatorBinding> addList) throws SQLException {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("dropList size=" + dropList.size() + ", addList size=" + addList.size());
			}
			
			if (dropList.size() == 0 && addList.size() == 0)
				return;
			
			String dropString = dropOrAddList(dropList, "drop");
			String addString = dropOrAddList(addList, "add");
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("dropString=" + dropString + ", addString=" + addString);
			}
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("alter indextype ").append(name).append("\n");
			
			if (dropString.length() > 0) {
				sqlBuffer.append(dropString);
				// The drop step is kept out of upgradeSteps on purpose; it is run early by
				// executeDropPlansForIdxTypes(), before new entities are created, while the add
				// step runs later with the regular plan. This first statement is not
				// schema-qualified, unlike the add statement below.
				dropBindingsStep = new PlSqlEntity.UpgradeStep(Schema.this, sqlBuffer.toString());
			}
	
			sqlBuffer = new StringBuffer();
			sqlBuffer.append("alter indextype ");
			sqlBuffer.append(username).append(".").append(name).append("\n");
			if (addString.length() > 0) {
				sqlBuffer.append(addString);
				createUpgradeStep(sqlBuffer.toString());
			}
		} 
		
		/**
		 * Constructs a list of operator bindings as a string.
		 * @param dropOrAddList the list of operator bindings to format.
		 * @param dropOrAddCmd command to execute on the bindings: DROP or ADD.
		 * @return the formatted string.
		 */
		private String dropOrAddList(ArrayList<PlSqlOperatorBinding> dropOrAddList, String dropOrAddCmd) {
			StringBuffer sqlBuffer = new StringBuffer();
			Iterator<PlSqlOperatorBinding> iter = dropOrAddList.iterator();
			while (iter.hasNext()) {
				PlSqlOperatorBinding binding = iter.next();
				if (sqlBuffer.length() > 0)
					sqlBuffer.append(",\n");
				sqlBuffer.append(dropOrAddCmd).append(" ");
				sqlBuffer.append(username).append(".").append(binding.operatorName);
				sqlBuffer.append("(").append(binding.argListString()).append(")");
			}
			return sqlBuffer.toString();
		}
		
		/**
		 * Performs the pending drop of bindings, if any, only once.
		 * @throws Exception if the execution of the step fails.
		 */
		public void performDropBindingsStep() throws Exception {
			// Cleared after running so that a later call does nothing; if perform() throws, the
			// field stays set and the step can be retried.
			if (dropBindingsStep != null) {
				dropBindingsStep.perform();
				dropBindingsStep = null;
			}
		}
	}

	/**
	 * Constructor, taking name of the DB instance, and its user's username and password.
	 * 
	 * @param hostName the hostname Oracle port number is bound to.
	 * @param port port number to use for connection.
	 * @param instanceName name of the instance to connect to.
	 * @param username DB account's username.
	 * @param password DB account's password.
	 * @param cartOwnerName username of the cartridge owner.
	 * @param isDba flag indicating whether we're DBA or just an ordinary user.
	 */
	public Schema(String hostName, int port, String instanceName, String username, String password, String cartOwnerName, boolean isDba) {
		this.hostname   = hostName;
		this.port       = port;
		this.dbinstance = instanceName;
		this.username   = username;
		this.password   = password;
		this.cartOwnerName = cartOwnerName;
		this.isDba      = isDba;
	}

	/**
	 * Connect to the Oracle database.
	 * @throws SQLException when the connection cannot be established.
	 */
	public void connect() throws SQLException {
		// Calling connect() again is a no-op while a connection is open, so the version fields are
		// read only once for each connection.
		if (conn != null) {
			return; }
		conn = ConnectUtil.getConnection(this.hostname, this.port, this.dbinstance, username, password);

		// Store the db version: before version 10 operator bindings
		// have to be upgraded manually.
		DatabaseMetaData dbMetaData = conn.getMetaData();
		this.dbMajorVersion = dbMetaData.getDatabaseMajorVersion();
		this.dbMinorVersion = dbMetaData.getDatabaseMinorVersion();
	}

	/**
	 * Disconnect from the database.
	 * @throws SQLException if closing the connection fails.
	 */
	public void disconnect() throws SQLException {
		if (conn != null) {
			conn.close();
			conn = null;
		}
	}

	/**
	 * Retrieve the schema model of the current user from the database:
	 * sequences, PL/SQL entities by type and index types.
	 */
	public void buildFromDatabase() throws SQLException {
		if (logger.isLoggable(Level.INFO))
			logger.info("Building schema model for " + username.toUpperCase() + "...");
		connect();
		collectSequences();
		
		for (int i = 0; i < entityTypes.length; ++ i) {
			String entityTypeName = entityTypes[i];
			plSqlEntities.put(entityTypeName, collectTypeMembers(entityTypeName));
		}

		// Index types are collected after operators because PlSqlIndexType resolves its bindings
		// from allOperatorBindings, which collectOpBindings() fills.
		collectIndexTypes();
	}

	/**
	 * Collect the sequences. Only sequences of the current schema are collected.
	 * @throws SQLException in case anything is wrong.
	 */
	private void collectSequences() throws SQLException {
		String sql = "select sequence_name from all_sequences where sequence_owner = upper(?)";
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			pstmt.setString(1, username);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				String sequenceName = rs.getString("sequence_name");
				sequences.add(sequenceName);
			}
		} finally {
			pstmt.close();
		}
	}


	/**
	 * Collect the top level PL/SQL object names of a given type from the DB.
	 * 
	 * @param entityTypeName PL/SQL type of the entities to collect.
	 * @return the collected PL/SQL objects in a list.
	 * @throws SQLException
	 */
	private List<PlSqlEntity> collectTypeMembers(String entityTypeName) throws SQLException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Collecting objects of " + entityTypeName + " type...");
		}
		ArrayList<PlSqlEntity> l = new ArrayList<PlSqlEntity>();
		String sql = "select distinct name from all_source where owner = upper(?) and type = upper(?)";
		String sqlParam1 = username;
		String sqlParam2 = entityTypeName;
		if (entityTypeName.equals("OPERATOR")) {
			sql = "select distinct operator_name from all_operators where owner = upper(?)";
			sqlParam1 = username;
			sqlParam2 = null;
		}
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			pstmt.setString(1, sqlParam1);
			if (sqlParam2 != null)
				pstmt.setString(2, sqlParam2);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				l.add(createSqlEntity(entityTypeName, rs.getString(1)));
			}
		} finally {
			pstmt.close();
		}
		if (logger.isLoggable(Level.FINER))
			logger.finer(l.size() + " objects of " + entityTypeName + " type.");
		return l;
	}

	/**
	 * Create a SQL entity representing a certain PL/SQL object.
	 *
	 * @param entityTypeName type name of the PL/SQL object: package, function etc.
	 * @param entityName name of the PL/SQL object.
	 * @return a PlSqlEntity instance corresponding to the PL/SQL object given.
	 * @throws SQLException if trouble occurs when communicating with the DB.
	 */
	private PlSqlEntity createSqlEntity(String entityTypeName, String entityName) throws SQLException {
		// Procedures and functions are handled without a body part.
		if (entityTypeName.equals("PROCEDURE") || entityTypeName.equals("FUNCTION")) {
			return new PlSqlProgram(entityTypeName, entityName, true);
		} else if (entityTypeName.equals("PACKAGE")) {
			return new PlSqlProgram(entityTypeName, entityName, false);
		} else if (entityTypeName.equals("TYPE")) {
			return new PlSqlObjectType(entityName);
		} else if (entityTypeName.equals("OPERATOR")) {
			return new PlSqlOperator(entityName);
		} else if (entityTypeName.equals("INDEXTYPE")) {
			// INDEXTYPE entries are normally collected by collectIndexTypes(), not through this
			// method.
			return new PlSqlObjectType(entityName);
		} else {
			throw new IllegalArgumentException("Unknown entity type name: " + entityTypeName);
		}
	}

	/**
	 * Returns the PlSqlEntity whose name is the parameter name.
	 * @param list list of entities o to search
	 * @param name name of the entity to be searched for in list.
	 * @return a PlSqlEntity whose name is 'name'.
	 */
	private PlSqlEntity getEntity(List<? extends PlSqlEntity> list, String name) {
		Iterator<? extends PlSqlEntity> i = list.iterator();
		while (i.hasNext()) {
			PlSqlEntity e = i.next();
			if (e.name.equals(name)) {return e; }
		}
		return null;
	}

	/**
	 * Get the index types defined for the current schema. Make sure to get them
	 * after all operators and operator bindings have been collected.
	 *
	 * @throws SQLException if trouble occurs when communicating with the DB.
	 */
	private void collectIndexTypes() throws SQLException {
		ArrayList<PlSqlIndexType> indexTypeList = new ArrayList<PlSqlIndexType>();
		String sql = "select indextype_name, implementation_name, partitioning from all_indextypes where owner = upper(?)";
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			pstmt.setString(1, username);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Executing " + sql + " using " + username + " for owner...");
			}
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				String indexTypeName = rs.getString("indextype_name");
				String implementationName = rs.getString("implementation_name");
				String partitioning = rs.getString("partitioning");
				indexTypeList.add(new PlSqlIndexType(indexTypeName, implementationName, partitioning));
			}
			plSqlEntities.put("INDEXTYPE", indexTypeList);
		} finally {
			pstmt.close();
		}
	}

	/**
	 * Add a PL/SQL entity to the list of entities to be created in this schema.
	 *
	 * @param plSqlEntity
	 */
	public void add(PlSqlEntity plSqlEntity) {
		newPlSqlEntities.add(plSqlEntity);
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(plSqlEntity + " added to " + getUsername());
		}
	}

	/**
	 * Upgrade the target schema based on the parameter 'newVersion'.
	 * <br>
	 * The current schema is the old version. First the upgrade plans are prepared,
	 * then the obsolete index type bindings are dropped, the new entities are
	 * created, and finally the sequences and the existing entities are upgraded.
	 *
	 * @param newVersion the schema version after the upgrade. 
	 * @throws Exception SQLException, Callable.call()'s possible Exception.
	 */
	public void upgrade(Schema newVersion) throws Exception {
		// Order matters: plans are prepared first, then obsolete index type bindings are dropped
		// before any new entity is created, so that replacing an operator or type is not blocked
		// by a binding that still references it. Existing entities are upgraded last.
		prepareUpgrade(newVersion);
		executeDropPlansForIdxTypes();
		executeCreatePlansForNewEntities(newVersion);
		executeUpgrades(newVersion);
	}
	
	/**
	 * Prepare upgrade of a schema: prepare the create, upgrade or drop plans
	 * of all PL/SQL entities.
	 * 
	 * @param newVersion
	 * @throws SQLException
	 */
	private void prepareUpgrade(Schema newVersion) throws SQLException {
		if (logger.isLoggable(Level.INFO))
			logger.info("Preparing upgrade of JChem Cartridge in " + username.toUpperCase() + " based on " + newVersion.username.toUpperCase() + "...");
		
		for (int i = 0; i < entityTypes.length; ++ i) {
			String entityTypeName = entityTypes[i];
			prepareEntityTypeUpgrade(newVersion, entityTypeName);
		}
		prepareEntityTypeUpgrade(newVersion, "INDEXTYPE");
	}

	/**
	 * Prepare the upgrade plans of PL/SQL objects of the type passed in.
	 * 
	 * @param newVersion the updated database schema which the user has given.
	 * @param entityTypeName PL/SQL type of the objects to upgrade.
	 * @throws SQLException in case anything is wrong.
	 */
	private void prepareEntityTypeUpgrade(Schema newVersion, String entityTypeName) throws SQLException {
		List<? extends PlSqlEntity> newEntities = newVersion.plSqlEntities.get(entityTypeName);
		List<? extends PlSqlEntity> currentEntities = plSqlEntities.get(entityTypeName);
		// newEntities and currentEntities must both exist in the maps, which only holds after
		// buildFromDatabase() on both schemas; otherwise this throws a NullPointerException.
		Iterator<? extends PlSqlEntity> i = newEntities.iterator();
		while (i.hasNext()) {
			PlSqlEntity np = i.next();
			PlSqlEntity cp = getEntity(currentEntities, np.name);
			if (cp == null) {
				// A new entity's create plan targets this (old) schema; prepareCreatePlan also
				// registers it in newPlSqlEntities, which is where the dependency resolvers look
				// for it.
				np.prepareCreatePlan(this);
				np.status = ENTITY_STATUS_PLAN_PREPARED;
			} else {
				cp.prepareUpgradePlan(np);
				cp.status = ENTITY_STATUS_PLAN_PREPARED;
			}
		}

		// Now there is only one reason why there can still remain a plan-less entity in the current schema:
		// it has to be dropped.
		i = currentEntities.iterator();
		while (i.hasNext()) {
			PlSqlEntity cp = i.next();
			// After the loop above, any current entity still in initial status has no counterpart
			// in the new version and gets a drop plan. This relies on every matched entity having
			// been set to prepared.
			if (cp.status == ENTITY_STATUS_INITIAL) {
				cp.prepareDropPlan();
				cp.status = ENTITY_STATUS_PLAN_PREPARED;
			}
		}
	}

	/**
	 * Loop over the new, not yet existing PL/SQL entities and execute their create plans.
	 * @param newVersion the newer schema. 
	 * @throws Exception if the execution of a plan fails.
	 */
	private void executeCreatePlansForNewEntities(Schema newVersion) throws Exception {
		if (logger.isLoggable(Level.INFO))
			logger.info("Creating new entities in " + username + "...");
		
		Iterator<PlSqlEntity> iterator = newPlSqlEntities.iterator();
		while (iterator.hasNext()) {
			PlSqlEntity entity = iterator.next();
			upgradeEntity(entity);
		}
	}

	/**
	 * Execute the pending drop of operator bindings of the original index types.
	 * @throws Exception when the drop statement fails.
	 */
	private void executeDropPlansForIdxTypes() throws Exception {
		List<? extends PlSqlEntity> idxTypeList = plSqlEntities.get("INDEXTYPE");
		Iterator<? extends PlSqlEntity> iterator = idxTypeList.iterator();
		while (iterator.hasNext()) {
			PlSqlIndexType idxType = (PlSqlIndexType)iterator.next();

			if (logger.isLoggable(Level.INFO))
				logger.info("Executing DROP plans for " + (idxType.name).toUpperCase() + "...");
			idxType.performDropBindingsStep();
		}
	}

	/**
	 * Upgrade sequences and all PL/SQL objects.
	 *
	 * @param newVersion the record of the up-to-date Jchem DB.
	 * @throws Exception in case some error occurs: no connection, execute fail.
	 */
	private void executeUpgrades(Schema newVersion)
		throws Exception {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Upgrading JChem Cartridge in " + username.toUpperCase() + "...");
		}
		upgradeSequences(newVersion);

		for (int i = 0; i < entityTypes.length; ++ i) {
			String entityTypeName = entityTypes[i];
			upgradeEntityType(entityTypeName);
		}
		upgradeEntityType("INDEXTYPE");
	}
	
	/**
	 * Upgrade the sequences from the old to the upgraded DB.
	 * @param newVersion the upgraded DB.
	 * @throws SQLException if communication problem occurs with the DB.
	 */
	private void upgradeSequences(Schema newVersion) throws SQLException {
		if (logger.isLoggable(Level.INFO))
			logger.info("Upgrading sequences...");

		Iterator<String> iterator = newVersion.sequences.iterator();
		while (iterator.hasNext()) {
			String newSequence = iterator.next();
			if (! sequences.remove(newSequence)) {
				executeSql("create sequence " + newSequence);
			}
		}
	}
	
	/**
	 * Update entities of a certain PL/SQL type.
	 * 
	 * @param entityTypeName PL/SQL type to update for.
	 * @throws Exception if anything goes wrong
	 */
	private void upgradeEntityType(String entityTypeName) throws Exception {
		if (logger.isLoggable(Level.INFO))
			logger.info("Upgrading " + (entityTypeName).toUpperCase() + "s...");
		List<? extends PlSqlEntity> currentEntities = plSqlEntities.get(entityTypeName);
		Iterator<? extends PlSqlEntity> iterator = currentEntities.iterator();
		while (iterator.hasNext()) {
			PlSqlEntity entity = iterator.next();
			upgradeEntity(entity);
		}
	}

	/**
	 * Upgrade the entity based on the upgrade plan prepared earlier. If upgrade fails due to a missing or invalid
	 * referenced object, the referenced object is processed first and the upgrade is retried.
	 *
	 * @param entity the entity to upgrade.
	 * @throws Exception if the execution of a plan fails.
	 */
	private void upgradeEntity(PlSqlEntity entity) throws Exception {
		if (logger.isLoggable(Level.FINE))
			logger.fine("Processing " + entity.name + "...");
		// Retry loop: when the plan fails because a referenced object is missing or invalid, that
		// object's plan is implemented first (recursively), then this entity's plan is run again,
		// skipping the steps already done. Two entities that each need the other first would
		// recurse without end.
		while (true) {
			try {
				entity.implementPlan();
			} catch (UndeclaredIdentifierException e) {
				upgradeEntity(findUndeclaredEntity(e));
				continue;
			} catch (UndeclaredComponentException e1) {
				upgradeEntity(findUndeclaredComponent(e1));
				continue;
			} catch (InvalidObjectException ioe) {
				upgradeEntity(findComponent(ioe.identifier));
				continue;
			}
			if (logger.isLoggable(Level.INFO))
				logger.info(entity.name + " successfully processed.");
			break;
		}
	}

	/**
	 * Search for the PL/SQL entity with the given name to be created.
	 * @param pe exception having information about the missing PL/SQL entity's name.
	 * @return the found PlSqlEntity instance containing the definition of the entity to create.
	 * @throws SQLException if no entity with the given name was found.
	 */
	private PlSqlEntity findUndeclaredEntity(UndeclaredIdentifierException pe) throws SQLException {
		String identifier = pe.identifier;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Trying to create new PL/SQL entity '" + identifier + "' for " + pe.plSqlEntity.name);
		}
		Iterator<? extends PlSqlEntity> iterator = newPlSqlEntities.iterator();
		while (iterator.hasNext()) {
			PlSqlEntity entity = iterator.next();
			// Compared without case, because the identifier in the error text is uppercase.
			if (entity.name.equalsIgnoreCase(identifier)) {
				return entity;
			}
		}
		throw new SQLException("No PL/SQL entity '" + identifier + "' is waiting to be created");
	}

	/**
	 * Find the package to which the referenced component belongs.
	 * @param pe exception containing the reference to the package component. 
	 * @return the found PlSqlEntity instance containing the definition of the entity to create.
	 * @throws SQLException if no package was found to contain the component.
	 */
	private PlSqlEntity findUndeclaredComponent(UndeclaredComponentException pe) throws SQLException {
		String component = pe.identifier;
		PlSqlEntity theEntity = findComponentInPackages(component);
		if (theEntity == null) {
			throw new SQLException("No PL/SQL component with pending upgrade plan found to contain '" + component + "'");
		}
		return theEntity;
	}

	/**
	 * Find the package to which the referenced component belongs.
	 * @param component name of the component to search for.
	 * @return the package in which the component was found.
	 */
	private PlSqlEntity findComponentInPackages(String component) {
		Iterator<? extends PlSqlEntity> iterator = newPlSqlEntities.iterator();
		while (iterator.hasNext()) {
			PlSqlEntity entity = iterator.next();
			// New packages are searched before existing ones, so a pending create plan takes
			// priority.
			if (entity.entityTypeName.equals("PACKAGE")) {
				if (definesComponent(entity, component)) 
					return entity;
			}
		}
		List<? extends PlSqlEntity> existingPackages = plSqlEntities.get("PACKAGE");
		iterator = existingPackages.iterator();
		while (iterator.hasNext()) {
			PlSqlEntity entity = iterator.next();
			if (definesComponent(entity, component)) 
				return entity;
		}
		return null;
	}

	/**
	 * Finds the entity with the given name among new entities and existing packages.
	 * @param name entity's name. 
	 * @return the entity with the given name.
	 */
	private PlSqlEntity findComponent(String name) {
		Iterator<? extends PlSqlEntity> iterator = newPlSqlEntities.iterator();
		while (iterator.hasNext()) {
			PlSqlEntity entity = iterator.next();
			if (entity.name.equals(name)) 
				return entity;
		}
		List<? extends PlSqlEntity> existingPackages = plSqlEntities.get("PACKAGE");
		iterator = existingPackages.iterator();
		while (iterator.hasNext()) {
			PlSqlEntity entity = iterator.next();
			if (entity.name.equals(name)) 
				return entity;
		}
		throw new RuntimeException("Component not found: " + name);
	}
	
	/**
	 * Returns true if the parameter entity (the function or procedure name of which is passed in) supposedly defines the given component. The search is executed only in
	 * the header of the entity.
	 *
	 * @param entity the entity from which the function's or procedure's declaration is searched for 
	 * @param component the function's or procedure's name.
	 * @return whether the component was found in the given entity
	*/
	private boolean definesComponent(PlSqlEntity entity, String component) {
		return containsComponent(entity, component, false);
	}

	/**
	 * Returns true if the parameter entity (the function or procedure name of which is passed in) supposedly contains the given component. Occurences are searched in the
	 * header and, if requested, in the body of the entity.
	 *
	 * @param entity the entity which the function's or procedure's name is searched for 
	 * @param component the function's or procedure's name.
	 * @param checkBody true if the body of the entity is searched as well
	 * @return whether the component was found in the given entity
	*/
	private boolean containsComponent(PlSqlEntity entity, String component, boolean checkBody) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("Checking entity " + entity.name + " for component " + component + " (checkBody=" + checkBody + ")...");
		boolean retval = false;
		// Plain substring search, case-insensitive, so a component name that appears anywhere in
		// the header text counts as defined there.
		retval = entity.source.toLowerCase().indexOf(component.toLowerCase()) != -1;
		if (! retval && checkBody) {
			retval = entity.hasBody() &&
				entity.body.toLowerCase().indexOf(component.toLowerCase()) != -1;
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Component " + component + (retval ? "" : " NOT") +
					" found in entity " + entity.name);
		}
		return retval;
	}

	/**
	 * Collect all the JChem indexes of the cartridge owner's index type. Connects if necessary.
	 *
	 * @param badIndexes if not null, indexes whose processing failed are collected into this list
	 *                   together with the error message.
	 * @return the collected indexes as owner, name and, for partitioned indexes, partition name.
	 * @throws Exception in case of a problem to get the indexes.
	 */
	public ArrayList<String[]> getJcIndexes(ArrayList<String[]> badIndexes) throws Exception {
		connect();

		ArrayList<String[]> jcIndexes = new ArrayList<String[]>();
		String viewName = "all_indexes";
		// DBA accounts read dba_indexes so that indexes of all schemas are seen; otherwise only
		// indexes visible to the user appear.
		if (isDba) {
			viewName = "dba_indexes";
		}
		String sql = "select owner, index_name, partitioned from " + viewName + " where" +
				" ityp_owner = ? and" +
				" ityp_name = 'JC_IDXTYPE'";

		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			stmt.setString(1, cartOwnerName.toUpperCase());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String idxOwner = rs.getString("owner");
				String idxName = rs.getString("index_name");
				String partioned = rs.getString("partitioned");
				try {
					// Partitioned indexes are listed once per partition as owner, name, partition;
					// others as owner and name only.
					if (partioned.equals("YES")) {
						String sqlPartitions = "select partition_name from all_ind_partitions where index_owner = ? and index_name = ?";
						PreparedStatement stmtPartitions = conn.prepareStatement(sqlPartitions);
						try {
							stmtPartitions.setString(1, idxOwner);
							stmtPartitions.setString(2, idxName);
							ResultSet rsPartitions = stmtPartitions.executeQuery();
							while (rsPartitions.next()) {
								String partName = rsPartitions.getString(1);
								jcIndexes.add(new String[] { idxOwner, idxName, partName });
							}
						} finally {
							stmtPartitions.close();
						}
					} else {
						jcIndexes.add(new String[] { idxOwner, idxName });
					}
				} catch (Throwable t) {
					if (badIndexes != null) {
						badIndexes.add(new String[] {idxOwner + "." + idxName, t.getMessage()});
					}
				}
			}
			if (logger.isLoggable(Level.FINE) && badIndexes != null) {
				logger.fine("Found " + badIndexes.size() + " indexes in total.");
			}
			return jcIndexes;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Execute a SQL statement in this schema, or only print it in dry run mode.
	 *
	 * @param sql the SQL instruction to carry out.
	 * @throws SQLException when a JDBC problem occurs.
	 */
	public void executeSql(String sql) throws SQLException {
		if (logger.isLoggable(Level.FINE))
			logger.fine(getUsername() + ": " + sql);
		connect();
		if (logger.isLoggable(Level.FINE))
			logger.fine("After connect: " + conn.getMetaData().getUserName());
		// "create or replace null" comes from a plan built from a null source, and is refused
		// before it reaches the database.
		if (sql.equalsIgnoreCase("create or replace null")) {
			throw new IllegalArgumentException(sql);
		}
		// In dry run mode nothing is executed; the statement is printed only when FINE logging is
		// off, because it was already logged above otherwise.
		if (JccInstallConfig.dryrun) {
			if (! logger.isLoggable(Level.FINE))
				System.out.println(sql);
			return;
		}
		Statement stmt = conn.createStatement();
		try {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("About to execute `" + sql + "`...");
			stmt.execute(sql);
		} catch (SQLException sqlException) {
			if (logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, "Sql failed: " + sql, sqlException);
			throw sqlException;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Getter method for username.
	 * @return the DB account's username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Getter method for password.
	 * @return the DB account's password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Getter method for hostname.
	 * @return the hostname of the database server. 
	 */
	public String getHostname() {
		return hostname;
	}
	
	/**
	 * Getter method for port.
	 * @return the port where the TNS Listener answers requests. 
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Getter method for dbinstance.
	 * @return the name of the instance to connect to. 
	 */
	public String getDbinstance() {
		return dbinstance;
	}

	/**
	 * Get the connection bound to this object.
	 * @return the connection, maybe null.
	 */
	public Connection getConnection() {
		return conn;
	}

	/**
	 * Passes the account's password to the JChem core package.
	 * @throws SQLException when a JDBC problem occurs.
	 */
	public void setPasswordForJcc() throws SQLException {
		if (JccInstallConfig.dryrun) {
			// In dry run mode the password is written into the printed statement, with single
			// quotes doubled to keep the SQL literal valid.
			executeSql("call jchem_core_pkg.use_password('" + String.valueOf(getPassword()).replace("'", "''") + "')");
			return;
		}
		connect();
		// Bound parameter keeps the password out of the statement text and the logs.
		CallableStatement stmt = conn.prepareCall("call jchem_core_pkg.use_password(?)");
		try {
			stmt.setString(1, getPassword());
			stmt.execute();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Reconnect the object. Close then reopen the connection.
	 * @throws SQLException if closing the current or opening a new connection fails.
	 */
	public void reconnect() throws SQLException {
		disconnect();
		connect();
		// A new session has to be given the password again, so it is set straight after
		// reconnecting.
		setPasswordForJcc();
	}
}
