/*
 * Runs report work on daemon threads from a shared cached pool. start registers the root job and,
 * recursively, all its children, each with a FutureTask placed in a queue handed to its holder
 * under its id. Only then is the root submitted, so every queue can be found as soon as start
 * returns. A child is submitted from its parent's done callback.
 */
package com.galtanor.client.simplereport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import bof.oltp.GaltaNorModule;
import bof.state.IStateModule;
import bof.user.IUser;

/**
 * 在后台线程中预先执行报表操作。每个任务启动时在结果持有者中登记一个队列，
 * 任务结束（成功、失败或被取消）后队列中总有且只有一个 Future；
 * 子任务在父任务结束后执行。任务线程使用调用者的会话、请求和当前用户。
 */
public class JobService {
	private static final Logger log = Logger.getLogger(JobService.class);
	private static final JobService instance = new JobService();

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "JobService");
			// Daemon threads do not keep the JVM running at shutdown.
			t.setDaemon(true);
			return t;
		}
	});

	private JobService() {
	}

	public static JobService getInstance() {
		return instance;
	}

	public abstract class Job {
		private final IFutureHolder holder;
		private final List<Job> children = new ArrayList<Job>();
		private FutureTask<Object> task;

		public Job(IFutureHolder holder) {
			this.holder = holder;
		}

		protected abstract String getId();

		protected abstract Object callIntern();

		/**
		 * 追加子任务，子任务在本任务结束后执行。
		 */
		public void append(Job child) {
			children.add(child);
		}

		public void start() {
			IStateModule state = GaltaNorModule.getInstance().getStateModule();
			// Captured on the calling thread and replayed on the pool thread, because the state
			// module's session, request and user are set and cleared per task.
			register(state.getSession(), state.getRequest(), state.getCurrentUser());
			submit();
		}

		private void register(final HttpSession session, final HttpServletRequest request, final IUser user) {
			task = new FutureTask<Object>(new Callable<Object>() {
				public Object call() throws Exception {
					IStateModule state = GaltaNorModule.getInstance().getStateModule();
					state.setSession(session);
					state.setRequest(request);
					state.setCurrentUser(user);
					try {
						return callIntern();
					} finally {
						// Cleared in finally, so a pooled thread carries no session, request or
						// user into the next task it runs.
						state.setCurrentUser(null);
						state.setRequest(null);
						state.setSession(null);
					}
				}
			}) {
				@Override
				protected void done() {
					// done also runs after failure or cancellation, including the cancel in
					// submit, so children still start when the parent failed or could not be
					// started.
					for (Job child : children) {
						child.submit();
					}
				}
			};
			BlockingQueue<Future> queue = new LinkedBlockingQueue<Future>();
			queue.add(task);
			holder.putResult(getId(), queue);
			for (Job child : children) {
				child.register(session, request, user);
			}
		}

		private void submit() {
			try {
				executor.execute(task);
			} catch (RuntimeException e) {
				log.error("后台任务无法启动:" + getId(), e);
				// Cancelling marks the future as finished, so anyone waiting on it gets a
				// CancellationException instead of blocking.
				task.cancel(false);
			}
		}
	}
}
