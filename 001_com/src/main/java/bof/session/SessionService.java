/*
 * Serves session management requests for the local server and for other servers listed in a stored
 * session configuration. Local session lists and invalidation go to SessionManager. A remote list
 * is fetched over ClientConnector after checking that the remote user may manage sessions. The
 * configuration is loaded or saved through SessionConfigDAO and cached in sessionConfig, which
 * getServerInfo reads, so getSessionConfig or updateSessionConfig must run before a remote lookup.
 * Saving a configuration also passes its sample interval to the sampling thread, and
 * deleteSessionHistoryInfo removes stored samples in a time range.
 */
package bof.session;

import bof.BOFException;
import bof.framework.IModule;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import bof.repository.IOperationLog;
import bof.repository.IOperationLogModule;
import bof.sdk.ClientConnector;
import bof.sdk.InvokeResult;
import bof.sdk.RemoteException;
import bof.state.IStateModule;
import bof.state.SessionMsg;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.repository.SessionConfig;
import com.galtanor.repository.SessionConfigDAO;
import com.galtanor.repository.SessionStatisticsDAO;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SessionService implements IModule {
	private static final Logger log = Logger.getLogger(SessionService.class);
	private static SessionService instance = null;
	private IStateModule stateModule;
	private IOperationLogModule logModule;
	
	private SessionConfigDAO systemConfigDAO = new SessionConfigDAO();
	/**
	 * Cached copy of the last configuration read or saved; it is null until one of those calls
	 * runs.
	 */
	private SessionConfig sessionConfig = null;
	
	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}


    /**
     * Lazily creates the single shared instance on first use.
     */
    public static SessionService getInstance() {
        if (instance == null) {
            instance = new SessionService();
        }
        return instance;
    }
	
	protected SessionService() {

	}

	public void activate() {

	}
	
	/**
	 * 统一接口
	 * @param url
	 * @return
	 */
	public List<SessionMsg> getAllSessionMsgByURL(String url) {
		// The literal "CurrentServer" selects the local server; any other value is treated as a
		// server key from getServerInfo.
		if (url.equals("CurrentServer"))
			return this.getAllSessionMsg();
		else
			return this.getAllRemoteSessionMsgByURL(url);
	}

	/**
	 * The url must be a key in getServerInfo's map, because that entry's user and password are
	 * used to open the connection.
	 */
	public List<SessionMsg> getAllRemoteSessionMsgByURL(String url) {
		ClientConnector cc = null;
		try {
            String prefix="http://";
            String fullUrl = prefix + url;
			
            cc = new ClientConnector(fullUrl);
            Map<String,String[]> map = this.getServerInfo();
            String[] serverInfo = map.get(url);
            // serverInfo holds the server, user and password at indexes 0, 1 and 2.
            if (!cc.open(serverInfo[1],serverInfo[2])) {
                // 连接远程服务器失败抛出异常	
            	throw new BOFException(GaltaNorErrorCode.SESSION_MANAGE_REMOTE_EXCEPTION);
            } 
            // The remote server must report that the connected user has the MANAGE_SESSION
            // function before its sessions are read.
            InvokeResult result = cc.remoteInvoke("UserService","isCurUserFuncTypeAccessible",
		    		new Object[]{"MANAGE_SESSION"});
            if (result == null || result.getResult() == null || !(Boolean)result.getResult()) {
            	throw new BOFException(GaltaNorErrorCode.SESSION_MANAGE_NO_PERMISSION);
            }
            result = cc.remoteInvoke("SessionService", "getAllSessionMsg", 
            		new Object[]{});
            // The remote getAllSessionMsg result arrives as a JSON array of objects that carry the
            // SessionMsg fields.
            JSONArray resultArray = (JSONArray)result.getResult();
            List<SessionMsg> sessionMsgList = new ArrayList<SessionMsg>();
            for (int i = 0; i<resultArray.length(); i++) {
            	JSONObject msg = resultArray.getJSONObject(i);
            	SessionMsg sessionMsg = new SessionMsg();
            	sessionMsg.setFreeTime(msg.getString("freeTime"));
            	sessionMsg.setRemoteAddr(msg.getString("remoteAddr"));
            	sessionMsg.setSessionId(msg.getString("sessionId"));
            	sessionMsg.setUserAlias(msg.getString("userAlias"));
            	sessionMsg.setUserName(msg.getString("userName"));
            	String time = msg.getString("loginTime");
            	Date date = null;
            	DateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
            	// A loginTime that does not parse is logged and left null, so the rest of the list
            	// is still returned.
            	try {
					date = format.parse(time);
				} catch (ParseException e) {
					log.error(e.getMessage(), e);
				}
            	sessionMsg.setLoginTime(date);
            	sessionMsgList.add(sessionMsg);
            }
            return sessionMsgList;
        } catch (RemoteException re) {
        	throw new BOFException(GaltaNorErrorCode.SESSION_MANAGE_REMOTE_EXCEPTION);
        } finally {
            if (cc != null) {            	
            	cc.close();
            }
        }		
	}
	
	/**
	 * get all sessionmsg in this server
	 * @return
	 */
	public List<SessionMsg> getAllSessionMsg() {
		return SessionManager.getInstance().getAllSessionMsg();
	}
	
	/**
	 * Returns the view from fromIndex up to toIndex when toIndex is within the list, otherwise the
	 * whole list. Example: with 5 sessions, (2, 4) gives items 2 and 3, while (0, 10) gives all 5.
	 */
	public List<SessionMsg> getSessionMsg(int fromIndex, int toIndex) {
		List<SessionMsg> list = this.getAllSessionMsg();
		if (list.size()>=toIndex)
			return list.subList(fromIndex, toIndex);
		else
			return list;
	}
	
	public List<IOperationLog> getOperationLogBySessionId(String sessionId) {
		return logModule.getAllLogBySessionId(sessionId);
	}

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}
	
	public void invalidateSession(String sessionId) {
		SessionManager.getInstance().invalidateSession(sessionId);
	}
	
	public SessionConfig getSessionConfig() {
		// Only the first stored row is used.
		List<SessionConfig> config = this.systemConfigDAO.findAll();
		if (config == null || config.size() == 0) {
			// With nothing stored, the default lists only the local server with empty credentials
			// and an interval of 1; this default is not saved.
			sessionConfig = new SessionConfig();
			sessionConfig.setId("SESSION_CONFIG");
			JSONObject jObj = new JSONObject();
			jObj.put("server", "CurrentServer");
			jObj.put("user", "");
			jObj.put("pwd", "");
			JSONArray jArray = new JSONArray();
			jArray.put(jObj);
			sessionConfig.setServer(jArray.toString());
			sessionConfig.setSampleinterval(1);
		}
		else {
			SessionConfig sc = config.get(0);
			// Copies the stored row into a new object and replaces a null server list with an
			// empty string.
			sessionConfig = new SessionConfig();
			sessionConfig.setId(sc.getId());
			sessionConfig.setSampleinterval(sc.getSampleinterval());
			sessionConfig.setServer(sc.getServer() == null ? "" : sc.getServer());
			String server = sessionConfig.getServer();
			if (server.indexOf("CurrentServer") < 0) {
			}
		}
		
		return sessionConfig;
	}
	
	/**
	 * Keys each configured entry by its server value, so a later entry with the same server
	 * replaces an earlier one. Example: a stored list with one "host:8080/app" entry gives that
	 * key plus an added "CurrentServer" key with empty credentials.
	 */
	public Map<String,String[]> getServerInfo() {
		Map<String,String[]> map = new HashMap<String,String[]>();
		String server = this.sessionConfig.getServer();
		// sessionConfig must already be set by getSessionConfig or updateSessionConfig.
		JSONArray jsonArray = JSONArray.fromString(server);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = (JSONObject)jsonArray.get(i);
			String[] serverInfo = new String[3];
			serverInfo[0] = jsonObject.getString("server");
			serverInfo[1] = jsonObject.getString("user");
			serverInfo[2] = jsonObject.getString("pwd");
			map.put(serverInfo[0], serverInfo);
		}
		if (!map.containsKey("CurrentServer")) {
			map.put("CurrentServer", new String[]{"CurrentServer", "", ""});
		}
		return map;
	}
	
	public void updateSessionConfig(SessionConfig config) {
		String id = config.getId();
		// Deletes first, so the save replaces any stored row with the same id.
		this.systemConfigDAO.deleteById(id);
		this.systemConfigDAO.save(config);
		this.sessionConfig = config;
		// Passes the new sample interval to the sampling thread held by SessionListener.
		SessionListener.getSessionThread().setInterval(config.getSampleinterval());
	}
	
	/**
	 * Builds "serverName:port" followed by the context path, for example "host:8080/app", from the
	 * current request. It returns null when the state module or its request is missing.
	 */
	public String getServerPath() {
		String serverPath = null;
		try {
			String contextPath = this.stateModule.getRequest()
					.getContextPath();
			String serverName = this.stateModule.getRequest()
					.getServerName();
			int serverPort = this.stateModule.getRequest()
					.getServerPort(); 
			serverPath = serverName + ":" + String.valueOf(serverPort)
					+ contextPath;
		} catch(NullPointerException e) {
			return null;
		}
		return serverPath;
	}
	
	/**
	 * Both dates use "yyyy-MM-dd HH:mm"; the method returns the DAO's delete result, or -1 if
	 * either date fails to parse.
	 */
	public int deleteSessionHistoryInfo(String beginDt, String endDt) {
		try{
			SimpleDateFormat formatter=null;
			formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
			Date startDate = formatter.parse(beginDt);
			Date endDate = formatter.parse(endDt);
			SessionStatisticsDAO ssDAO = new SessionStatisticsDAO();
			return ssDAO.delete(startDate, endDate);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		return -1;
	}
	
}
