/*
 * Queues ExtTask jobs, keeps them in runnables until a listener callback removes them, and keeps a
 * cache directory under host.dataDir with one record line per finished task. The constructor
 * creates that directory and either creates an empty record file or loads its lines into
 * cachedItems. onSuccess adds the task to cachedItems, appends its line and calls host.onFileReady
 * with the task key. Each of the three submit methods checks isRunning under the runnables lock,
 * adds the task at the front, recreates the executor if stop() cleared it, and submits the task.
 * initCache wipes the directory only when no task is tracked.
 */
package app.download2;

import app.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs ExtTask jobs on a pool of up to 10 threads. A duplicate is rejected while a task with the
 * same name and size is tracked. Finished tasks are appended to the cache file.
 */
public class ExtToolManager{

	private String cacheDir;
	private final String cacheDirName = "cache";
	private AppContext host;
	private File cacheFile;
	private final String cacheFileName = "xf.cache";
	private final String tag = "XFExtTool";

	private ExecutorService executor;
	private final int maxThreads = 10;
	/**
	 * runnables holds submitted tasks that no callback has removed yet, and it is also the lock
	 * guarding executor. cachedItems holds finished and loaded tasks, which findRecord searches.
	 */
	private List runnables;
	private List cachedItems;
	private TaskListener listener = new TaskListener(){
		@Override
		public void onSuccess(ExtTask source){
			// A size of -1 or less means unknown; it is filled from FileDataPool's size map when
			// that gives a positive value.
			if(source.getSize() <= -1 && host.fileData != null){
				// 文件大小目前只在MSTAR01项目里有记录
				String name = source.getFileName();
				long size = host.fileData.getFileSize(name);
				if(size > 0){
					source.setSize(size);
				}
				DebugLog.log(tag,"respGetExtSuccess() getFileSizeFromMap name:"+name+" size:"+source.getSize());
			}

			// The task is cached and written to the file before the host is notified, so a
			// findRecord made while handling onFileReady already sees it.
			cachedItems.add(source);
			appendRecord(source);
			notifyComplete(source);
			synchronized(runnables){
				runnables.remove(source);
			}
		}
		@Override
		public void onFailed(ExtTask source){
			synchronized(runnables){
				runnables.remove(source);
			}
		}
		@Override
		public void onFinished(ExtTask source, ExtTask result){
			// The host is notified with the result's key, while the source is what leaves
			// runnables; nothing is cached or written.
			notifyComplete(result);
			synchronized(runnables){
				runnables.remove(source);
			}
		}
	};

	public int stop(){
		// The submits check and use the executor under the same lock.
		synchronized(runnables){
			if(executor != null){
				// shutdownNow interrupts running tasks. Nulling the field makes the next submit
				// build a new pool.
				executor.shutdownNow();
				executor = null;
			}
			if(runnables != null){
				runnables.clear();
			}
		}
		return 0;
	}

	private void notifyComplete(ExtTask task){
		String key = task.getKey();
		host.onFileReady(key);
	}

	private void appendRecord(ExtTask task){
		String line = task.toRecord() + "\t\n";
        Throwable error;
        try{
			// Append mode keeps earlier records, and the stream is closed in finally even when the
			// write throws.
			FileOutputStream output = new FileOutputStream(cacheFile, true);
			try{
				output.write(line.getBytes("utf-8"));
			}
			finally{
				output.close();
			}
			return;
        }
		catch(FileNotFoundException e){
			error = e;
        }
		catch(IOException e){
            error = e;
        }
		error.printStackTrace();
	}

	/**
	 * Linear scan that returns the first cached task with the same file name, width and height, or
	 * null if none matches.
	 */
	public ExtTask findRecord(ExtTask other){
		int size = cachedItems.size();
		String fileName = other.getFileName();
		for(int i = 0; i < size; i++){
			ExtTask task = (ExtTask)cachedItems.get(i);
			if(task.getFileName().equals(fileName)){
				// 文件名、类型和模式都相同才视为同一条记录
				if(other.getWidth() == task.getWidth() && other.getHeight() == task.getHeight()){
					return task;
				}
			}
		}
		return null;
	}

	private void loadRecords(){
		if(cachedItems == null){
			cachedItems = Collections.synchronizedList(new LinkedList<>());
		}
		Throwable error;
		try{
			Reader fileReader = new FileReader(cacheFile.getPath());
			BufferedReader reader = new BufferedReader(fileReader);
			String line;
			while((line = reader.readLine()) != null){
				if(line.trim().equals("") || line.length() < 10){
					// 空行或过短的行
					continue;
				}
				// A line with fewer than five fields, such as one cut short, is skipped.
				String[] fields = line.split(";;");
				if(fields.length < 5){
					continue;
				}
				// Fields are read as dir, fileName, resultName, width and height, in that order;
				// any field after the fifth is ignored and trim drops the trailing tab.
				String dir        = fields[0].trim();
				String fileName   = fields[1].trim();
				String resultName = fields[2].trim();
				String width      = fields[3].trim();
				String height     = fields[4].trim();
				ExtTask task = new ExtTask(dir, fileName, resultName, width, height);
				cachedItems.add(task);
			}
			reader.close();
			fileReader.close();
			return;
		}
		catch(FileNotFoundException e){
			error = e;
		}
		catch(IOException e){
			error = e;
		}
		error.printStackTrace();
	}

	/**
	 * Synchronizing on runnables here is reentrant, so the submit methods can call this while they
	 * already hold the lock.
	 */
	public boolean isRunning(String fileName, int width, int height){
		synchronized(runnables){
			int size = runnables.size();
			for(int i = 0; i < size; i++){
				ExtTask task = (ExtTask)runnables.get(i);
				if(task.getFileName().equals(fileName) &&
						task.getHeight() == height && task.getWidth() == width){
					return true;
				}
			}
		}
		return false;
	}

	// 清空缓存目录并重建缓存记录文件
	public int initCache(){
		// Returns -1 while any task is tracked. Otherwise it returns 0, even if the record file
		// cannot be created.
		if(runnables.size() > 0){
			DebugLog.log(tag, "extool is running can not clean cache now!");
			return -1;
		}
		File file = new File(cacheDir);
		// 删除目录下的所有文件
		File[] files = file.listFiles();
		// This also deletes the record file, so the branch below normally creates a new one and
		// empties cachedItems. If the file survives, its lines are loaded into the existing list.
		for(int i = 0; i < files.length; i++){
		    files[i].delete();
		}

		cacheFile = new File(cacheDir + File.separator+ cacheFileName);
		if(!cacheFile.exists()){
			try{
				cacheFile.createNewFile();
				cachedItems = Collections.synchronizedList(new LinkedList<>());
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		else{
			loadRecords();
		}
		return 0;
	}

	public void submitWithRange(int width, int height, String fileName, String url, String thumbUrl, String secUrl) {
		DebugLog.log(tag);
		synchronized (runnables) {
			if(!isRunning(fileName, width, height)){
				ExtTask runnable = new ExtTask(this, fileName, url, cacheDir, thumbUrl, secUrl);
				runnable.setRange(width, height);
				runnable.setListener(listener);
				// Index 0 keeps the newest task first; isRunning matches on name and size, not on
				// position.
				runnables.add(0, runnable);
				if(executor == null){
					// A scheduled pool of 10 core threads; submit runs a task as soon as a thread
					// is free.
					executor = Executors.newScheduledThreadPool(maxThreads);
				}
				executor.submit(runnable);
			}
			else{
				DebugLog.log(tag, fileName+" exist in runnables");
			}
		}
	}

	public void submitTask(String fileName, String url, String thumbUrl, String secUrl){
		DebugLog.log(tag);
		synchronized(runnables){
			// The duplicate check uses the default size, 200 x 200; no range is set on this task.
			if(!isRunning(fileName, 200, 200)){
				ExtTask runnable = new ExtTask(this, fileName, url, cacheDir, thumbUrl, secUrl);
				runnable.setListener(listener);
				runnables.add(0, runnable);
				if(executor == null){
					executor = Executors.newScheduledThreadPool(maxThreads);
				}
				executor.submit(runnable);
			}
			else{
				DebugLog.log(tag, fileName+" exist in runnables");
			}
		}
	}

	public void submitNamed(String fileName, String targetDir){
		DebugLog.log(tag);
		synchronized(runnables){
			// Record-only tasks use -1 x -1 as their size in the duplicate check, and targetDir
			// fills the url argument of the constructor.
			if(!isRunning(fileName, -1, -1)){
				ExtTask runnable = new ExtTask(this, fileName, targetDir, "", "", "");
				runnable.setRecordOnly(true);
				runnable.setListener(listener);
				runnables.add(0, runnable);
				if(executor == null){
					executor = Executors.newScheduledThreadPool(maxThreads);
				}
				executor.submit(runnable);
			}
			else{
				DebugLog.log(tag, fileName+" exist in runnables");
			}
		}
	}

	public ExtToolManager(AppContext host){
		DebugLog.log(tag);
		this.host = host;
		runnables = Collections.synchronizedList(new LinkedList<>());
		// Created eagerly here; afterwards only stop() clears it, and the submits recreate it.
		executor = Executors.newScheduledThreadPool(maxThreads);
		// 初始化缓存目录和缓存列表
		String dir = host.dataDir;
		cacheDir = dir+File.separator+cacheDirName;
		File file = new File(cacheDir);
		if(!file.exists()){
			file.mkdirs();
		}
		cacheFile = new File(cacheDir + File.separator + cacheFileName);
		// A new record file starts an empty list; an existing one is parsed by loadRecords.
		if(!cacheFile.exists()){
			try{
				cacheFile.createNewFile();
				cachedItems = Collections.synchronizedList(new LinkedList<>());
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		else{
			loadRecords();
		}
	}

}
