/*
 * Queues file downloads on a two-thread pool and keeps at most one task per DL name in a shared
 * list. It relays each task's status reports to a W18DLToolCallbackListener. queueDownload builds
 * a DatabaseSpec, seeding the local size from cached file data when known, and downloadFile adds
 * and submits a DownloadTask unless the name is already listed. Tasks report back through
 * onStatus, whose handlers for success, failure and cancel remove the task. exitDownload cancels
 * everything and discards the pool.
 */
package app.download;

import app.core.AppContext;

import com.weapons18.api.W18DLToolCallbackListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager implements DownloadListener {
	
	private static String TAG	= "XFDLTool";
	
	/**
	 * Thread count for every pool created here, so at most two tasks run at once.
	 */
	private final int MAX_DOWNLOADTASK	= 2;
	
	/**
	 * Set only by onDownloadStart and cleared on success, failure or cancel. With two tasks
	 * running, it holds whichever one reported start last.
	 */
	private DownloadTask currentTask;		// 当前执行的任务
	
	/**
	 * Holds DownloadTask entries until success, failure, cancel or exit removes them, after which
	 * the same DL name can be queued again.
	 */
	private List tasks;					// 任务列表
	private boolean started;
	
	private W18DLToolCallbackListener callbackListener;
	private AppContext cacheInfo;
	
	private ExecutorService executor;

	/**
	 * The task is removed under the list lock before the listener hears of the cancel. The name is
	 * therefore free to queue again by the time the callback runs.
	 */
	private void onDownloadCancelled(DownloadTask task){
		
		DebugLog.log(TAG, "callbackDLCancel() DL_NAME = " + task.getDownloadFile().getDlName());
		
		currentTask = null;
		
		synchronized(tasks){
			tasks.remove(task);
			
			if (callbackListener != null){
				callbackListener.downloadCancelRtn(task.getDownloadFile().getDlName());
			}
		}
	}
	
	private void onDownloadFailed(DownloadTask task){
		DebugLog.log(TAG, "callbackDLFail() DL_NAME = " + task.getDownloadFile().getDlName());
		
		currentTask = null;
		
		synchronized(tasks){
			tasks.remove(task);
			
			if (callbackListener != null){
				callbackListener.downloadFailRtn(task.getDownloadFile().getDlName());	
			}
			
		}
	}
	
	/**
	 * A task counts as present when its DL name matches; a duplicate request is only logged. The
	 * caller holds the task list's lock.
	 */
	private boolean hasTask(DatabaseSpec dl_info){
		
		int nsize = tasks.size();
		if (nsize <= 0) return false;
		
		for (int i = 0; i < nsize; i++){
			DownloadTask task = (DownloadTask)tasks.get(i);
			if (dl_info.getDlName().equals(task.getDownloadFile().getDlName()))
				return true;
		}
		
		return false;
	}
	
	public void downloadFile(DatabaseSpec dlFile){
		
		
		DebugLog.log(TAG, 	"downloadFile() dlFile.DL_NAME = " 		+ dlFile.getDlName());
		
		started = false;
		// The check and the add share the list's lock, so one name is never queued twice.
		synchronized(tasks){
		if (!hasTask(dlFile)){
			
			// The manager passes itself as the task's listener, so the task's reports arrive at
			// onStatus.
			DownloadTask task = new DownloadTask(dlFile, this);
			
			// The thread already holds this monitor and Java locks are reentrant, so this inner
			// block adds no waiting.
			synchronized(tasks){
				tasks.add(task);
				
				// exitDownload nulls the executor, so a later download builds a new pool.
				if(executor == null){
					executor = Executors.newScheduledThreadPool(MAX_DOWNLOADTASK); 
				}
				executor.submit(task);
			}
			
		}
		else{
			DebugLog.log(TAG, 	"downloadFile() dlFile.DL_NAME = " 		+ dlFile.getDlName() + " EXIST!");
		}
		}
		
	}
	
	public void queueDownload(String name, String url, String dir){
		
		DatabaseSpec DlFile	= new DatabaseSpec(name, url, dir);
		
		// Without a cache, the spec keeps whatever local size its constructor set. A cached size
		// of 4096 is copied onto the spec, while 0 or a negative value leaves it untouched.
		if (cacheInfo != null){
			long nLocalFileSize = cacheInfo.fileData.getFileSize(name);
			if (nLocalFileSize > 0){
				DlFile.setLocalFileSize(nLocalFileSize);
			}
		}
		
		downloadFile(DlFile);
	}
	
	@Override										// implement DownloadListener method
	public void onStatus(int action, DownloadTask task) {
		// Status codes: 100 success, 101 cancel, 102 failure, 103 start, 104 progress, 105 speed.
		// Any other code is ignored.
		switch(action){
			case 100:
				onDownloadSuccess(task);
				break;
			case 102:
				onDownloadFailed(task);
				break;
			case 103:
				onDownloadStart(task);
				break;
			case 104:
				onDownloadProgress(task);
				break;
			case 105:
				onDownloadSpeed(task);
				break;
			case 101:
				onDownloadCancelled(task);
				break;
			default:break;
		}
	}
	
	private void onDownloadProgress(DownloadTask task){
		DebugLog.log(TAG,	"callbackDLProgress() DL_NAME = " + task.getDownloadFile().getDlName() 
				+ " progress = " + task.getDownloadFile().getProgress());
		
		if (callbackListener != null){
			// Progress and speed updates leave the task list and currentTask unchanged; they only
			// forward the current values.
			callbackListener.downloadProgressRtn(task.getDownloadFile().getDlName(), task.getDownloadFile().getProgress());
		}
		
	}
	
	private void onDownloadSpeed(DownloadTask task){
		DebugLog.log(TAG,	"callbackDLSpeed() DL_NAME = " + task.getDownloadFile().getDlName() 
				+ " speed = " + task.getDownloadFile().getSpeed());
		
		if (callbackListener != null){
			callbackListener.downloadSpeedRtn(task.getDownloadFile().getDlName(), task.getDownloadFile().getSpeed());
		}
		
	}
	
	private void onDownloadStart(DownloadTask task){
		DebugLog.log(TAG,	"callbackDLStart() DL_NAME = " + task.getDownloadFile().getDlName());
		currentTask = task;
		
		if (callbackListener != null){
			callbackListener.downloadStartRtn(task.getDownloadFile().getDlName());
		}
		
	}
	
	private void onDownloadSuccess(DownloadTask task){
		DebugLog.log(TAG,	"callbackDLSuccess() DL_NAME = " + task.getDownloadFile().getDlName());
		currentTask = null;
		
		synchronized(tasks){
			tasks.remove(task);
			
			if (callbackListener != null){
				callbackListener.downloadSuccessRtn(task.getDownloadFile().getDlName(), task.getDownloadFile().getLocalPath());
			}
			
		}
		
	}
	
	public void setCacheInfo(AppContext cache){
		this.cacheInfo = cache;
	}
	
	public void setCallbackListener(W18DLToolCallbackListener callbackListener){
		this.callbackListener = callbackListener;
	}
	
	public void exitDownload(){
		DebugLog.log(TAG,	"exitDownload()");
			
			// Cancelling the current task before shutting the pool ensures it is asked to stop
			// even if it is no longer in the list.
			if(currentTask != null){
				currentTask.cancelDownload();
			}
			
			if (executor != null){
				// shutdownNow interrupts running tasks and discards those still queued; every
				// listed task is cancelled and the list emptied, so the same names can be queued
				// again.
				executor.shutdownNow();
				executor = null;
			}
			synchronized(tasks){
				for (Object task : tasks){
					((DownloadTask)task).cancelDownload();
				}
				tasks.clear();
			}
	}
	
	public DownloadManager(){
		
		started = false;
		// Collections.synchronizedList locks on the list itself. Because of that, the
		// synchronized(tasks) blocks elsewhere use the same monitor as single list calls, which is
		// what makes check-then-add and iteration atomic.
		tasks = Collections.synchronizedList(new LinkedList());
    	// The pool is built eagerly here. It is rebuilt lazily only after exitDownload has nulled
    	// it.
    	executor = Executors.newScheduledThreadPool(MAX_DOWNLOADTASK);
		
	}
}
