/*
 * Drives a console install of the JChem cartridge: the constructor parses flags, then install()
 * either prompts step by step and shows a confirmation screen, or loads an unattended parameter
 * file, and then runs Installer unless only the JChem Server is wanted. The serverCtrl field
 * tracks the JChem Server process this run may start; checkStartNewJChemServer replaces it when it
 * starts a new one, and install() stops it in a finally block. Each accepted prompt answer is
 * recorded in userInput, one entry per parameter name, for the confirmation screen. main turns
 * ManualUpgradeNeededException into exit code 1 and any other failure into exit code 2.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.interop.core.InteropUtil;
import beldetia.util.MaskingCmdLinePasswdReader;
import beldetia.util.RuntimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InstallCmdLine {
	public static final boolean PROMPT_FOR_WSERVICE_PARAMS = false;
	public static final boolean PROMPT_FOR_JDBC_DRIVER_PATH = false;

	protected String unattendedParamFile;

	protected List<ParamProperties> userInput = new ArrayList<ParamProperties>();
	
	/**
	 * Extra prompts loaded from upgrade-cmdline.properties and keyed by parameter name, such as
	 * "create.baserole".
	 */
	protected Map<String, ParamProperties> ctrl;

	/**
	 * Printed by main as a numbered list when it is not empty at the end of a run.
	 */
	protected ArrayList<String> tasksLeftForUser = new ArrayList<String>();
	
	/**
	 * Set only by --oracle-home; stays null when the flag is absent.
	 */
	protected String oracleHome;
	
	/**
	 * To not perform any validation, where GRANT or DBA privilege is required
	 */
	protected boolean skipPrivilegeChecks;
	
	/**
	 * When set, the Oracle home setup, the DBA, owner, TNS and role prompts, and the Installer run
	 * are all skipped.
	 */
	protected boolean jcServerOnly;
	protected boolean serviceOnly;
	private ServerCtrl serverCtrl;

	public InstallCmdLine(String[] args) throws IOException {
		ctrl = ParamProperties.loadFromResource("upgrade-cmdline.properties");
		// Value flags consume the following argument through args[++i]; any token that is not a
		// known flag throws IllegalArgumentException.
		for(int i=0; i<args.length; i++){
			if(args[i].equals("--oracle-home")){
				oracleHome = args[++i];
			}else if(args[i].equals("--unattended-params")){
				unattendedParamFile = args[++i];
			}else if(args[i].equals("--jcserver-only")){
				jcServerOnly = true;
			}else if(args[i].equals("--service-only")){
				serviceOnly = true;
			}else if(args[i].equals("--skip-privilege-checks")){
				skipPrivilegeChecks = true;
			}else{
				throw new IllegalArgumentException("Invalid argument: "+args[i]);
			}
		}
		if(jcServerOnly && unattendedParamFile!=null){
			throw new IllegalArgumentException("JChem Server-only installation is not supported in the unattended mode.");
		}
	}

	public void install() throws Exception {
		InstallParameters ip = new InstallParameters();
		ip.skipPrivilegeChecks = skipPrivilegeChecks;
		serverCtrl = new ServerCtrl(ip);
		try {
			if(unattendedParamFile==null){
				// The service-only path asks only for server parameters; its early return still
				// passes through the finally that stops the server.
				if(serviceOnly){
					getCheckJChemServerParamsInteractively(ip);
					installJChemServerAsAService(ip);
					return;
				}
				getParamsInteractively(ip);
				// Nothing is installed unless the user answers y at the confirmation screen, whose
				// default is no.
				if(confirmUserInput(ctrl,"Install")){
					install(ip);
					installJChemServerAsAService(ip);
				}
			}else{
				// The unattended path validates, creates the role, saves the configuration and
				// starts the server with a port check before installing; it offers no service
				// installation.
				ip.loadUiFromFiles(unattendedParamFile);
				checkParams(ip);
				ip.createBasicJccRole();
				ip.store("conf/jcart.properties");
				serverCtrl.startCheckPort();
				install(ip);
			}
		}finally{
			stopJChemServer();
		}
	}

	/**
	 * The command-line Oracle home is copied into ip and validated before ConnectUtil is
	 * initialised with it.
	 */
	protected void initOracleHome(InstallParameters ip) 
			throws IOException, InterruptedException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {	
		ip.oracleHome.setUserInput(oracleHome);
		ip.checkOracleHome();
		ConnectUtil.initInstance(ip.oracleHome.getUserInput());
		ConnectUtil.initInstance(oracleHome);
	}

	private void checkParams(InstallParameters ip) throws Exception {
		ip.oracleHome.setUserInput(oracleHome);
		ip.checkOracleHome();
		if (ip.jdbcDriver.hasUserInput()) {
			File jdbc = new File(ip.jdbcDriver.getUserInput());
			if (!jdbc.isFile()) {
				throw new IllegalArgumentException("The file "
						+ jdbc.getCanonicalPath() + " doesn't exist.");
			}
		}
		// A DBA login takes precedence; without one, the owner login is required and its TNS name
		// is checked before the login itself, and the role is checked only when one is given.
		if(ip.dbaLogin.hasUserInput()){
			ip.checkLogin(ip.dbaLogin, ip.dbaPassword);
		}else if(ip.jcartOwnerLogin.hasUserInput()){
			ip.checkTnsName(ip.jcartOwnerLogin, ip.jcartOwnerPassword);
			ip.checkLogin(ip.jcartOwnerLogin, ip.jcartOwnerPassword);
			if(ip.basicJccRole.hasUserInput()){
				ip.checkBasicJccRole();
			}
		}else{
			throw new IllegalArgumentException("You need to specify 'jcart.owner.login', if you don't specify DBA");
		}
	}

	private void install(InstallParameters ip) throws Exception {
		if(jcServerOnly){
			return;
		}
		Installer installer = new Installer(ip);
		installer.install();
	}

	/**
	 * Prompt order matters: the DBA login is asked before the owner login so that
	 * handleJCartOwnerLoginCheckFailure can use it to look the owner up.
	 */
	protected void getParamsInteractively(InstallParameters ip) throws Exception {
		getOracleParamsInteractively(ip);

		getCheckJChemServerParamsInteractively(ip);
		// Passing false lets an unknown service at the chosen locator lead to an attempt to start
		// a server, not an exception.
		checkStartNewJChemServer(ip,false);
		if(!jcServerOnly){
			getCheckDbaLoginInteractively(ip);
			getCheckJCartOwnerLoginInteractively(ip);
			checkTnsNameInteractively(ip);
			getBasicJccRoleNameInteractively(ip);
		}
	}

	protected void getOracleParamsInteractively(InstallParameters ip)
			throws IOException, InterruptedException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		if(!jcServerOnly){
			initOracleHome(ip);
		}

		promptForInput(ip.oracleHost);
		boolean ok;
		// Re-asks until the port parses as an int: "15x1" gives a warning and a new prompt, and so
		// does an empty answer with no default, since parsing null also throws
		// NumberFormatException.
		do{
			ok = true;
			try{
				promptForInput(ip.oracleListenerPort);
				Integer.parseInt(ip.oracleListenerPort.getUserInput());
			}catch(NumberFormatException nfe){
				warn(ip.oracleListenerPort.getUserInput()+" is not a number");
				ok = false;
			}
		}while(!ok);
		promptForInput(ip.oracleInstanceName);

		if(!jcServerOnly){
			// The TNS name defaults to the instance name and is only prompted for when the sqlplus
			// major version is below 10; otherwise the default is taken as is.
			ip.tnsName.setDefaultValue(ip.oracleInstanceName.getUserInput());
			if(ip.sqlPlusMajorVersion<10){
				promptForInput(ip.tnsName);
			}else{
				ip.tnsName.setUserInput(ip.tnsName.getDefaultValue());
			}
		}
	}

	protected void getCheckJChemServerParamsInteractively(
			InstallParameters ip) throws Exception {
		promptForInput(ip.jchemServerHost);
		promptForInput(ip.jchemServerPort);
		// The RMI port is asked only for a server-only install, and the maximum memory only when
		// the server runs locally.
		if(jcServerOnly){
			promptForInput(ip.jchemServerRmiPort);
		}
		if(ip.isJCServerLocal()){
			promptForInput(ip.jchemServerMaxmem);
		}
		getStructureCacheId(ip);
		ip.store("conf/jcart.properties");
	}

	protected void getStructureCacheId(InstallParameters ip) throws Exception{
		promptForInput(ip.structureCacheId);
	}

	protected void getCheckDbaLoginInteractively(
			InstallParameters ip) throws IOException, SQLException {
		promptForInput(ip.dbaLogin);
		// Loops until the DBA check passes or the DBA login has no input, so leaving it unset
		// skips the DBA step.
		while(ip.dbaLogin.hasUserInput()){
			promptForPassword(ip.dbaPassword);
			try{
				ip.checkDbaLogin();
				break;
			}catch(IllegalArgumentException iae){
				warn("Error: "+iae.getMessage());
				promptForInput(ip.dbaLogin);
			}
		}
	}

	protected void getCheckJCartOwnerLoginInteractively(
			InstallParameters ip) throws SQLException, IOException {
		// Ends only when the owner check passes or the failure handler accepts the failure as a
		// schema that will be created.
		while(true){
			try{
				promptCheckInput(ip.jcartOwnerLogin);
				promptForPassword(ip.jcartOwnerPassword);
				ip.checkJCartOwnerLogin();
				break;
			}catch(IllegalArgumentException iae){
				if(handleJCartOwnerLoginCheckFailure(ip, iae)){
					break;
				}
			}
		}
	}

	/**
	 * This implementation checks if the user exists and prints a message
	 * according to this.
	 */
	protected boolean handleJCartOwnerLoginCheckFailure(
			InstallParameters ip,
			IllegalArgumentException iae) throws SQLException {
		// Oracle error 1017 is invalid username/password; only that error, with a DBA login at
		// hand, leads to the existence lookup below.
		boolean loginFault = false;
		{
			Throwable cause = iae.getCause();
			loginFault = cause instanceof SQLException && 
					((SQLException)cause).getErrorCode()==1017;
		}
		if( ! loginFault || ! ip.dbaLogin.hasUserInput() ){
			err(iae.getMessage());
			return false;
		}

		// try to login as DBA, find out if the user exists
		if(InstallUtil.userExists(ip, ip.jcartOwnerLogin)){
			err("Wrong password");
			return false;
		}else{
			// user doesn't exist - it's OK
			warn("Schema "+ip.jcartOwnerLogin.getUserInput()+" doesn't exists. It will be created");
			return true;
		}
	}


	protected void checkTnsNameInteractively(InstallParameters ip) throws IOException {
		ParamProperties login = ip.dbaLogin;
		ParamProperties password = ip.dbaPassword;
		// Checks the TNS name with the DBA credentials when given, or else with the schema
		// owner's.
		if(!login.hasUserInput()){
			login = ip.jcartOwnerLogin;
			password = ip.jcartOwnerPassword;
		}
		while(true){
			try{
				promptForInput(ip.tnsName);
				ip.checkTnsName(login, password);
				break;
			}catch(IllegalArgumentException iae){
				warn("The TNS name "+ip.tnsName.getUserInput()+" doesn't work with sqlplus. "+
						"Please, specify another one.");
			}
		}
	}

	protected void getBasicJccRoleNameInteractively(InstallParameters ip) throws SQLException, IOException {
		boolean hasReqDBA = false;
		// A role is accepted if it exists, or if a DBA login is given and holds CREATE ROLE so
		// that it can be created; otherwise the user is warned and asked again.
		while(true){
			boolean roleOK;
			promptForInput(ip.basicJccRole);
			if(ip.checkBasicJccRole()){
				roleOK = true;
			}else{
				roleOK = false;
				hasReqDBA = true;
				if (!ip.dbaLogin.hasUserInput()) {
					hasReqDBA = false;
				} else {
					try {
						ip.checkDbaPrivileges(new String[] { "CREATE ROLE" });
					} catch (IllegalArgumentException iae) {
						hasReqDBA = false;
					}
				}
			}
			if(roleOK || hasReqDBA){
				break;
			}
			warn("Role "+ip.basicJccRole.getUserInput()+" doesn't exist and you didn't specify "+
					"a DBA login that could be used to create it. "+
					"Please, specify an existing role "+
					"to be used for JChem Cartridge users.");
		}
		ParamProperties pp = ctrl.get("create.baserole");
		promptForInput(pp);
		// Only the exact answer "y" leads to the role being created.
		if(pp.getUserInput().equals("y")){
			ip.createBasicJccRole();
		}
	}
	
	public void checkStartNewJChemServer(InstallParameters ip, boolean stickWithCurrentLocator) throws Exception{
		// Delegates with interactive set to true.
		checkStartNewJChemServer(ip, stickWithCurrentLocator, true);
	}

    /**
     * At the end of this method you can be certain that the server at <code>ip</code> is
     * up and running, unless there has been an exception or the user has canceled the operation.
     * @param stickWithCurrentLocator if true, an unknown service at the current locator causes an exception
     * @param interactive if false, an incompatible server version causes an exception
     */
    public void checkStartNewJChemServer(InstallParameters ip, boolean stickWithCurrentLocator, boolean interactive) throws Exception{
		String msgTryingToStartServer = "Trying to start JChem Server...";
		String msgNotLocalServer = "JChem Server is configured to run on "+ip.jchemServerHost.getUserInput()+
				". Please, start JChem Server on "+ip.jchemServerHost.getUserInput()+
				". Press <Enter>, when started.";
		String verCode = InstallUtil.checkJChemServer(ip.getRmiLocator());
		int attCount=0;
		while(true){
			// The check runs before each pass, so at most 121 passes run and the 122nd throws.
			if(attCount++>120)	// don't loop forever
				throw new RuntimeException("Has been attempting too many times to locate server.");
			// No server answers: a local one is started and must be running afterwards, otherwise
			// this throws; for a remote one the user is asked to start it and press Enter.
			if(verCode == InstallUtil.RUNNING_JCSRV_NONE){
				createFreshServerCtrl(ip);
				if(ip.isJCServerLocal()){
					// local server, try to start it
					msg(msgTryingToStartServer);
					serverCtrl.start();
					if(serverCtrl.isRunning()){
						break;
					}else{
						throw new RuntimeException("An error occurred, while starting JChem Server. Please, consult the JChem Server logs for more information.");
					}
				}else{
					// remote server, won't start it
					msg(msgNotLocalServer);
					readStdIn();
				}
			}else if(verCode == ""){
				break;
			}else if (verCode == InstallUtil.RUNNING_JCSRV_UNKNOWN_SERVICE){
				String msgUnknownService =
					"An unknown service is running at "+ip.getRmiLocator()+".";
				// When the caller wants to keep the current locator, an unknown service there is
				// an error rather than something to work around.
				if( stickWithCurrentLocator ){
					throw new IllegalArgumentException(msgUnknownService + " Please, specify another "+
							"hostname:port combination.");
				}
				msg(msgUnknownService);
				if(ip.isJCServerLocal()){
					msg(msgTryingToStartServer);
					createFreshServerCtrl(ip);
					serverCtrl.startCheckPort();
					if(serverCtrl.isRunning()){
						msg("JChem Server has been started at port "+ip.jchemServerPort.getUserInput()+".");
					}
				}else{
					msg(msgNotLocalServer);
				}
			}else{
				String errorMessage = "Incompatible JChem Server version is running at "+ip.getRmiLocator()+": "+verCode;
				// In non-interactive mode an incompatible version aborts at once, and the
				// interactive branch waits for the user to stop it.
				if( ! interactive )
					throw new IllegalArgumentException(errorMessage);
				warn(errorMessage);
				warn("Please, stop the incompatible JChem Server version and press <Enter>, when stopped.");
				readStdIn();
			}
			// The server is checked again after each branch, so the loop exits only through a
			// break or an exception.
			verCode = InstallUtil.checkJChemServer(ip.getRmiLocator());
		}
	}

	private void createFreshServerCtrl(InstallParameters ip) throws IOException, InterruptedException {
        // Stops the earlier controller first; once it is replaced, the finally in install() could
        // no longer stop a server it had started.
        stopJChemServer();
		serverCtrl = new ServerCtrl(ip);
	}
	
	protected void stopJChemServer() throws IOException, InterruptedException{
		if(serverCtrl!=null){
			serverCtrl.stop();
		}
	}

	private void installJChemServerAsAService(InstallParameters ip) throws IOException, InterruptedException {
		// Offered only for a local server on Windows, with yes as the default answer.
		if( ! ip.isJCServerLocal()){
			return;
		}
		String q = "Do you want to install JChemServer as an operating system service?";
		if( RuntimeUtils.isWindows() && promptForYesNo(q,true) ){
			ip.serviceName.useDefault();
			ip.checkServiceName();
			ip.serviceDisplayName.useDefault();
			WindowsServiceInstaller wsi = new WindowsServiceInstaller(ip);
			wsi.installService();
			msg("Service successfully created. Check the settings in the "+
					"\"Services\" Microsoft Management Console");
		}
	}

	public void promptCheckInput(ParamProperties pp) throws IOException {
		// Repeats the prompt until the stored answer is non-null and not blank.
		while(true){
			promptForInput(pp);
			String i = pp.getUserInput();
			if(i==null || i.trim().length()==0){
				warn("Required parameter:");
			}else{
				break;
			}
		}
	}

	public void promptForInput(ParamProperties pp) throws  IOException {
		String prompt = "\n"+pp.getPromptMessage();
		String proposedInput = null;
		if(pp.getAllowedValues()!=null){
			String allowedValues = InteropUtil.flattenStringArray(pp.getAllowedValues());
			prompt+=" ("+allowedValues+")";
		}

		// The proposed value shown in brackets is the previous answer if there is one, else the
		// default; for example "\nPort [1521]: ".
		if(pp.hasUserInput()){
			proposedInput = pp.getUserInput();
		}else if(pp.hasDefaultValue()){
			proposedInput = pp.getDefaultValue();
		}
		if(proposedInput!=null)
			prompt += " ["+proposedInput+"]";
		prompt += ": ";
		System.out.print(prompt);
		String input = readStdIn();
		// An answer of "?" returns the description as the message, so it is shown and the prompt
		// is repeated.
		String errMsg = checkValue(pp,input);
		while(errMsg!=null){
			warn(errMsg);
			System.out.print(prompt);
			input = readStdIn();
			errMsg = checkValue(pp,input);
		}
		// Pressing Enter accepts the proposed value, which is null when there is neither a
		// previous answer nor a default.
		if(input.length()==0)
			input = proposedInput;
		pp.setUserInput(input);
		updateUserInput(pp);
	}

	public boolean promptForYesNo(String message, boolean def) throws IOException {
		ParamProperties pp = ParamProperties.createYesNo(message, def);
		return promptForYesNo(pp);
	}

	public boolean promptForYesNo(ParamProperties pp) throws IOException {
		promptForInput(pp);
		// True only for the exact answer "y".
		return pp.getUserInput().equals("y");
	}
	private void updateUserInput(ParamProperties pp) {
		//to make sure every param will appear only once in the confirm screen, even if you ask it more than once
		Iterator<ParamProperties> iter = userInput.iterator();
		while (iter.hasNext()){
			ParamProperties p = iter.next();	
			// Removing entries with the same name means a parameter that is asked again moves to
			// the end of the confirmation list.
			if ( p.getName().equals(pp.getName())){
				iter.remove();
			}
		}
		userInput.add(pp);
	}

	public String checkValue(ParamProperties pp, String v) {
		if(v.equals("?")){
			return pp.getDescription();
		}
		String [] allowedValues = pp.getAllowedValues();
		// No allowed values means any answer is accepted, and an empty answer is accepted whenever
		// a default exists.
		if(allowedValues==null){
			return null;
		}
		if(v.length()==0 && pp.getDefaultValue()!=null){
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<allowedValues.length; i++){
			String av = allowedValues[i];
			if(buffer.length()>0){
			    buffer.append(", ");
			}
			buffer.append(av);
			// Matching trims both sides, so " y " matches "y"; for allowed y and n, the answer "x"
			// yields "Invalid value: x. Allowed values: y, n".
			if(v.trim().equals(av.trim()))
				return null;
		}
		return "Invalid value: "+v+". "+
			"Allowed values: "+buffer.toString();
	}

	public static void promptForPassword(ParamProperties password) throws IOException {
		String pwd = null;
		String prompt = password.getPromptMessage();
		// Asks again while the reader returns null; the password is never added to userInput, so
		// the confirmation screen never shows it.
		while(pwd==null){
			char [] pw = MaskingCmdLinePasswdReader.getPassword(System.in,prompt + ": ");
			if(pw!=null){
				pwd = new String(pw);
				break;
			}
			warn("Password is required!");
		}
		password.setUserInput(pwd);	
	}

	public static String readStdIn() throws IOException {
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		// Returns null at end of input.
		return stdin.readLine();
	}

	/** 
	 * returns if the user has approved
	 * proceeding with the given operation
	 **/
	protected boolean confirmUserInput(Map ctrl, String message) throws IOException {
		System.out.println("\n\nYou have entered the following parameters:");
		System.out.println("==========================================\n");
		Iterator<ParamProperties> iter = userInput.iterator();
		while(iter.hasNext()){
			ParamProperties pp = iter.next();
			// Lists parameters in the order they were last answered, with password parameters left
			// out.
			if(!pp.isPassword()){
				System.out.println(pp.getPromptMessage()+": "+pp.getUserInput());
			}
		}
		String q = "Proceed with the "+message+"?";
		return promptForYesNo(q,false);
	}

	protected void printTasksLeftForUser(){
		warn("You have to manually perform the following tasks:");
		for(int i=0; i<tasksLeftForUser.size(); i++){
			String task = tasksLeftForUser.get(i);
			// Tasks are numbered from 1.
			System.out.println("\n"+(i+1)+". "+task);
		}
	}

	public static void warn(String w){
		System.out.println("\n====> "+w);
	}
	
	public static void err(String w){
		System.out.println("\n====> ERROR: "+w);
	}

	public static void msg(String w){
		System.out.println("\n====> "+w);
	}

	public static void main(String[] args){
		try{
			InstallCmdLine i = new InstallCmdLine(args);
			i.install();
			// An empty task list means a full success; otherwise the remaining manual tasks are
			// listed.
			if(i.tasksLeftForUser.size()==0){
				System.out.println("\n\n===============================\nINSTALL SUCCESSFULLY COMPLETED.\n===============================\n\n");
			}else{
				System.out.println("\n\nInstall completed with tasks left to be manually performed:");
				i.printTasksLeftForUser();
			}
		}catch(ManualUpgradeNeededException manu){
			err(manu.getMessage());
			System.exit(1);
		}catch(Throwable throwable){
			throwable.printStackTrace();
			System.exit(2);
		}
	}

}
