/*
 * Runs as a background thread that periodically samples the local server's sessions into the
 * t_session table, which the session report reads. After an initial wait of one interval, it
 * checks once that the server started. On each pass it inserts a row with a new id, the sample
 * times, the session count and JVM memory figures, then updates the same row with the ';'-joined
 * session ids, user names, aliases and remote addresses. Passes with no sessions write nothing. An
 * interrupt ends the thread; other failures are logged, rolled back and retried after the next
 * wait.
 */
package bof.session;

import bof.oltp.GaltaNorModule;
import bof.state.SessionMsg;
import bof.util.DbUtil;
import bof.util.UUIDGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class SessionThread extends Thread {
    private static final Logger log = Logger.getLogger(SessionThread.class);
    
    public SessionThread() {
        super("SessionThread");
    }
    
    /**
     * Minutes between samples; each sleep reads it again, so setInterval applies from the next
     * wait.
     */
    private int interval = 1;
    
    @Override
    public void run() {
        boolean needCheck = true;
        boolean sleeped;
        try {
        	// The first sample is delayed by one interval, and an interrupt during this wait ends
        	// the thread before any sampling.
        	Thread.sleep(60000 * interval);
        	sleeped = false;
        }
        catch(InterruptedException e1) {
	        return;        		
        }
        while (!isInterrupted()) {        	
        	sleeped = false;
            Connection conn = null;
            try {
                // Startup is checked only on the first pass; if the framework is missing or failed
                // to start, the thread exits for good rather than retrying.
                if (needCheck) {
					// 检查服务器是否已成功启动
					if (GaltaNorModule.getInstance().getFramework() == null ||
							!GaltaNorModule.getInstance().getFramework().isServerStartupSucceed()) {
                    	try {
                    		if (conn != null)
                    			closeRepoConn(conn);
                    	} catch(Exception ee) {                    		
                    	}
                    	conn = null;
                    	return;
                    }
	                needCheck = false;
                }
                conn = DbUtil.getRepoConnection();
                // With auto-commit off, the insert and the update of the same row are committed
                // together by closeRepoConn.
                if (conn.getMetaData().supportsTransactions())
                    conn.setAutoCommit(false);
                Date startupTime = new Date();
                List<SessionMsg> sessionList = SessionService.getInstance().getAllSessionMsg();
                if (sessionList.size() == 0) {
                	try {
                		if (conn != null)
                			closeRepoConn(conn);
                	} catch(Exception ee) {                    		
                	}
                	conn = null;
                	Thread.sleep(60000 * interval);
                    continue;
                }
                PreparedStatement stmt = conn.prepareStatement(
                "insert into t_session(c_id, c_startuptime, c_currenttime, c_sessioncount,c_maxmemory,c_totalmemory,c_freememory) values(?, ?, ?, ?, ?, ?, ?)");
                String sampleId = UUIDGenerator.generate();
                stmt.setString(1, sampleId);
                // c_startuptime holds the time this pass began and c_currenttime the time just
                // before the insert; the report filters on c_currenttime.
                stmt.setTimestamp(2, new Timestamp(startupTime.getTime()));
                stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmt.setInt(4, sessionList.size());
                final Runtime r = Runtime.getRuntime();
                // Memory figures are stored in whole megabytes by integer division, so 536870912
                // bytes becomes 512.
                stmt.setInt(5, (int)(r.maxMemory() / 1024 / 1024));
                stmt.setInt(6, (int)(r.totalMemory() / 1024 / 1024));
                stmt.setInt(7, (int)(r.freeMemory() / 1024 / 1024));
                
                stmt.executeUpdate();
                stmt.close();
                // The session report reads the sampled sessions as parallel ';'-separated lists.
                StringBuilder[] lists = { new StringBuilder(), new StringBuilder(), new StringBuilder(), new StringBuilder() };
                for (SessionMsg msg : sessionList) {
                	String[] values = { msg.getSessionId(), msg.getUserName(), msg.getUserAlias(), msg.getRemoteAddr() };
                	// Every list gets its values in the same session order, so position i in each
                	// column refers to the same session; a null value is appended as the text
                	// null.
                	for (int i = 0; i < lists.length; i++)
                		lists[i].append(lists[i].length() == 0 ? "" : ";").append(values[i]);
                }
                stmt = conn.prepareStatement("update t_session set c_sessionids=?, c_usernames=?, c_useraliass=?, c_remoteips=? where c_id=?");
                for (int i = 0; i < lists.length; i++)
                	stmt.setString(1 + i, lists[i].toString());
                stmt.setString(5, sampleId);
                stmt.executeUpdate();
                stmt.close();
                try {
            		if (conn != null)
            			closeRepoConn(conn);
            	} catch(Exception ee) {                    		
            		log.error(ee.getMessage(), ee);
            	}
            	conn = null;
                // Marks that this pass has already waited, so the generic catch does not add a
                // second pause.
                sleeped = true;
                Thread.sleep(60000 * interval);

                
            } catch(InterruptedException e) {
	        	// An interrupt at any point stops sampling after the connection is closed.
	        	try {
	        		if (conn != null)
	        			closeRepoConn(conn);
	        	} catch(Exception ee) {                    		
	        	}
	        	conn = null;
	        	break;
            }
            catch(Exception e) {
				// 记录错误日志
				log.error(e.getMessage(), e);
				try {
					// A rollback applies only when auto-commit was turned off above.
					if (conn != null && !conn.getAutoCommit())
						conn.rollback();
				} catch(Exception ee) {
					log.error(ee.getMessage(), ee);
				}
	            try {
	                if (!sleeped)
	                    Thread.sleep(60000 * interval);
	            }
	            catch(InterruptedException e1) {
	            	break;
	            }
            }
            finally {
            	// Runs after every path; conn is already null here when an earlier step has closed
            	// it.
            	try {
            		if (conn != null)
            			closeRepoConn(conn);
            	} catch(Exception ee) {                    		
            	}
            	conn = null;
            }
        }	
    }
	
	/**
	 * Commits pending work before closing, which is why the loop closes connections through this
	 * method rather than calling close directly.
	 */
	private void closeRepoConn(Connection conn) throws SQLException {
		if (conn.getMetaData().supportsTransactions() && !conn.getAutoCommit()) {
			conn.commit();
			conn.setAutoCommit(false);
		}
		if (!conn.isClosed()) {
        	conn.close();
        }
     }

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
	
}
