/*
 * Downloads one remote file into a directory on whichever thread calls run(), writing into a
 * "_DLTMP" cache file beside the target and renaming it once the body has been fully read. run()
 * checks the DatabaseSpec fields and then loops over attempts. Each attempt opens an
 * HttpURLConnection with a Range header that starts at the bytes already held, so a retry after a
 * timeout or error appends to the same cache file. Progress and speed are written back into the
 * DatabaseSpec about once a second and announced through the listener. cancelDownload(), called
 * from another thread, sets a volatile flag that the loop checks at three points, and the end of
 * run() reports success, cancel or failure as status codes.
 */
package app.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadTask implements Runnable {

    /**
     * Supplies dir, name, url and a fallback size, and receives progress, speed and the final
     * path; listeners get this task and read these values through getDownloadFile().
     */
    private DatabaseSpec downloadFile;
    private DownloadListener listener;
    /**
     * Written by cancelDownload on another thread and read inside the download loop; volatile
     * makes that write visible to the loop without locking.
     */
    private volatile boolean cancelled = false;

    /**
     * Counts finished attempts and also decides resume behaviour: 0 means a fresh start (old cache
     * deleted, byte count reset, status 103 sent), and 10 means give up.
     */
    private int failCount = 0;  //下载失败的次数

    public void cancelDownload() {
        DebugLog.log("XFDLRunnable", "cancelDownload() DL_NAME = " + this.downloadFile.getName());
        // Only sets the flag; the running loop notices it at its next check, after the current
        // read returns, so the stop is not immediate.
        if(!this.cancelled) {
            this.cancelled = true;
        }
    }

    /**
     * Reports the end of an unsuccessful run: status 101 when the cancel flag is set, otherwise
     * 102, which follows used-up attempts or a setup error that forced failCount to 10.
     */
    private void notifyCancel(File tmpFile) {
        DebugLog.log("XFDLRunnable", "cancelDownloadOpt() DL_NAME = " + this.downloadFile.getName());
        if(this.listener != null) {
            this.listener.onStatus(this.cancelled ? 101 : 102, this);
        }
    }

    /**
     * downloadFile 下载文件信息
     * listener 下载事件监听
     */
    public DownloadTask(DatabaseSpec downloadFile, DownloadListener listener) {
        this.downloadFile = downloadFile;
        this.listener = listener;
    }

    public DatabaseSpec getDownloadFile() {
        return downloadFile;
    }

    @Override
    public void run() {
        // A required field that is null or empty ends run() with only a log line; the listener is
        // not told.
        if(this.downloadFile == null) {
            DebugLog.log("XFDLRunnable", "run() dlFile == null!");
            return;
        }
        if(this.downloadFile.getDir() == null || "".equals(this.downloadFile.getDir())) {
            DebugLog.log("XFDLRunnable", "run() dlFile path is null!");
            return;
        }
        if(this.downloadFile.getUrl() == null || "".equals(this.downloadFile.getUrl())) {
            DebugLog.log("XFDLRunnable", "run() dlFile url is null!");
            return;
        }
        if(this.downloadFile.getName() == null || "".equals(this.downloadFile.getName())) {
            DebugLog.log("XFDLRunnable", "run() dlFile DL_NAME is null!");
            return;
        }
        
        String dlFileDir = this.downloadFile.getDir();
        File tmpFileDir = new File(dlFileDir);
        if(!tmpFileDir.exists()) {
            tmpFileDir.mkdirs();
        }
        
        // For example, dir "/data/dl" and name "a.zip" give "/data/dl/a.zip_DLTMP" on Unix.
        String cacheFilePath = dlFileDir + File.separator + this.downloadFile.getName() + "_DLTMP";
        
        File cacheFile = null;
        URL dlUrl;
        long dlSizeReaded = 0L;
        long fileSize = 0;
        boolean downloadSucc = false;

        // Clearing the flag here means a cancel requested before run() started does not stop this
        // run.
        this.cancelled = false;
        // A second run() starts over: the first attempt drops the cache file of the last one.
        this.failCount = 0;

        // Allows up to 10 attempts, with a 5 s pause after each pass that neither succeeds nor
        // cancels.
        while(this.failCount < 10) {

            DebugLog.log("XFDLRunnable", "run() name:" + this.downloadFile.getName() + " dlFailCnt:" + this.failCount);

            cacheFile = new File(cacheFilePath);
            // Only the first attempt deletes leftovers; retries keep the partial bytes because
            // they are the base the Range resume builds on.
            if(cacheFile.exists() && this.failCount == 0) { // 第一次下载本地有缓存文件，按正常流程走，将文件删除。下载失败重试下载，不删缓存文件
                DebugLog.log("XFDLRunnable", "run() dlFile cachefile exist now remove~~~~~");
                try {
                    cacheFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.log("XFDLRunnable", "run() dlFile cachefile remove error!!!");
                }
            }
            // 缓存文件不存在时创建新的缓存文件。
            if(!cacheFile.exists()) {
                // The directory is checked again on every attempt, so one removed since the start
                // of run() is created again.
                if (!cacheFile.getParentFile().exists()) {
                    cacheFile.getParentFile().mkdirs();
                }
                try {
                    cacheFile.createNewFile();
                } catch (IOException e1) {
                    DebugLog.log("XFDLRunnable", "run() create tmp file null!!! exit while dlFailCnt:" + this.failCount);
                    e1.printStackTrace();
                    // When the cache file cannot be created, the loop ends without a sleep or a
                    // retry, and 10 makes the post-loop branch report the failure.
                    this.failCount = 10;
                    break;
                }
            }
            // Status 103 goes out once per run, after the cache file exists and before the first
            // connection.
            if(this.listener != null && this.failCount == 0) {
                this.listener.onStatus(103, this);
            }

            InputStream stream = null;
            FileOutputStream outputStream = null;
            HttpURLConnection httpConnection = null;

            try {
                // 1.建立url
                dlUrl = new URL(downloadFile.getUrl());
                // 建立连接
                httpConnection = (HttpURLConnection) dlUrl.openConnection();

                // Only the first attempt starts from byte 0. With the stream in append mode, 3000
                // bytes saved before a timeout make the retry ask for "bytes=3000-" and add to the
                // file's end.
                if(this.failCount == 0) {
                    dlSizeReaded = 0;  //breakpoint value
                }
                DebugLog.log("XFDLRunnable", "run() before cnt dlSizeReaded：" + dlSizeReaded + " dlFailCnt:" + this.failCount);
                outputStream = new FileOutputStream(cacheFile, true);   //断点读写

                httpConnection.setRequestProperty("User-Agent", "NetFox");
                // 断点续传：从已下载的位置开始请求
                httpConnection.setRequestProperty("RANGE", "bytes=" + dlSizeReaded  + "-");
                // Times are in milliseconds: 3 s to connect and 5 s of silence on a read; a
                // SocketTimeoutException is caught below and leads to the pause and another
                // attempt.
                httpConnection.setConnectTimeout(3000);
                httpConnection.setReadTimeout(5000);
                stream = httpConnection.getInputStream();
                // A server that ignores the Range sends the whole file again: the cache starts over.
                if(dlSizeReaded > 0 && httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    outputStream.getChannel().truncate(0);
                    dlSizeReaded = 0;
                }

                // The total is read only at a fresh start or after truncation, because a resumed
                // 206 response gives the length of the remaining bytes only, so the earlier total
                // is kept.
                if(this.failCount == 0 || dlSizeReaded == 0) {

                    // 根据响应获取文件大小
                    fileSize = httpConnection.getContentLength();

                    // Falls back from the int header to the long header to the spec's stored size;
                    // if all are zero or less, failCount 10 and the break end the loop with status
                    // 102.
                    if (fileSize <= 0L) {

                       if(fileSize <= 0) {

                               DebugLog.log("XFDLRunnable", "httpConnection.getContentLength() fileSize = " + fileSize + "  filename = " + downloadFile.getName());
                            fileSize = httpConnection.getContentLengthLong();
                            DebugLog.log("XFDLRunnable", "httpConnection.getContentLengthLong() fileSize = " + fileSize + "  filename = " + downloadFile.getName());

                       }
                       if (fileSize <= 0) {
                            fileSize = downloadFile.getFileSize();
                            DebugLog.log("XFDLRunnable", "dlFile.getFile_Size = " + downloadFile.getFileSize() + "  filename = " + downloadFile.getName());
                       }
                       if (fileSize <= 0) {
                           DebugLog.log("XFDLRunnable", "dlFile.getFile_size() <= 0 error!!! dlFailCnt:" + this.failCount);
                           this.failCount = 10;
                           break;
                       }
                    }
                }

                byte[] buffer = new byte[4096];

                // 开始下载
                long startTs = System.currentTimeMillis();
                long oldReadSizeInUnitTime = 0;

                DebugLog.log("XFDLRunnable", "start download : " + downloadFile.getUrl() + " dlFailCnt:" + this.failCount);
                // A cancel seen here leaves before any read; the break skips the pause, so
                // failCount is unchanged and the end of run() reports 101.
                if(this.cancelled){     //暂停功能点1
                    DebugLog.log("XFDLRunnable", "run() canceldownload before recv while!!！ dlFailCnt:" + this.failCount);
                    break;
                }
                while (true) {
                    // Blocks for up to the 5 s read timeout; -1 at the end of the body counts as a
                    // complete download.
                    int readSize = stream.read(buffer);

                    if(readSize == -1) {
                        break;
                    }
                    // 写文件
                    outputStream.write(buffer, 0, readSize);
                    dlSizeReaded += readSize;

                    // 更新进度，频率 1 秒1次
                    long curTs = System.currentTimeMillis();
                    // Updates once more than 1000 ms have passed since the last one; the speed is
                    // the bytes read since that update, so it is close to bytes per second.
                    if((curTs - startTs) > 1000L) {
                        long dlSizePerUnitTime = dlSizeReaded - oldReadSizeInUnitTime;  //每秒下载多少字节
                        // For example, 2,500,000 bytes of a 10,000,000-byte file gives 0.25.
                        float updateProgress = dlSizeReaded * 1.0f / fileSize;

                        this.downloadFile.setProgress(updateProgress);
                        this.downloadFile.setSpeed(dlSizePerUnitTime);

                        oldReadSizeInUnitTime = dlSizeReaded;

                        DebugLog.log("XFDLRunnable", "DL_NAME: " + this.downloadFile.getName()
                                + "\n[fileSize     = " + fileSize + "]"   //总的大小
                                + "\n[dlSizeReaded = " + dlSizeReaded + "]"   //已下载大小
                                + "\n[dlSizeInSec  = " + dlSizePerUnitTime + "]"  //每秒下载大小
                                + "\n[dlProgress   = " + updateProgress + "]");

                        startTs = curTs;

                        // 104 and 105 are sent back to back after progress and speed are stored,
                        // so a listener calling getDownloadFile() sees the new values.
                        if(this.listener != null) {
                            this.listener.onStatus(104, this);
                            this.listener.onStatus(105, this);
                        }
                    }

                    // Checked after each chunk of up to 4096 bytes is written, so the bytes
                    // already received stay in the cache file.
                    if(this.cancelled){        //暂停功能点2
                        DebugLog.log("XFDLRunnable", "run() canceldownload in recv while!!！ dlFailCnt:" + this.failCount);
                        break;
                    }
                }
                if(this.cancelled){     //暂停功能点3
                    DebugLog.log("XFDLRunnable", "run() canceldownload after recv while!!！ dlFailCnt:" + this.failCount);
                    break;
                }
                // Success breaks straight out of the loop, skipping the pause.
                downloadSucc = true;
                DebugLog.log("XFDLRunnable", "run()  download success after recv while~~~ dlFailCnt:" + this.failCount);
                break;

            } catch (SocketTimeoutException se) {
                DebugLog.log("XFDLRunnable", "SocketTimeoutException() DL_NAME = " + this.downloadFile.getName()
                + " error!!! dlFailCnt:" + this.failCount);
            } catch (ConnectTimeoutException ce) {
                DebugLog.log("XFDLRunnable", "ConnectTimeoutException() DLB_NAME = " + this.downloadFile.getName()
                + " error!!! dlFailCnt:" + this.failCount);
            }catch (Exception e) {
                DebugLog.log("XFDLRunnable", "other Exception() DL_NAME = " + this.downloadFile.getName()
                + " error!!! dlFailCnt:" + this.failCount);
                e.printStackTrace();
            } finally {
                // Runs on every break path too (cancel, success, size failure), so the connection
                // and both streams are closed before the loop is left; the output is flushed
                // before it is closed.
                if(httpConnection != null) {
                    httpConnection.disconnect();
                }
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                
                if(outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {

                    }
                }
            }

            try {
                DebugLog.log("XFDLRunnable", "run() name:" + this.downloadFile.getName()
                        + " end while dlFailCnt:" + this.failCount + " now sleep~~~");
                // Pauses 5 s and then counts the attempt; a download that fails every time sleeps
                // 50 s in total before status 102.
                Thread.sleep(5000L);
                this.failCount = this.failCount + 1;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A target that exists with data is not reused, but a zero-length file with that name is
        // treated as free; "a.zip" moves on to "a(1).zip", then "a(2).zip", and so on.
        if(downloadSucc) {
            String newFilePath = null;
            // 重命名工作
            String targetFilePrefix = this.downloadFile.getName();
            String targetFileSuffix = "";
            newFilePath = this.downloadFile.getDir() + File.separator + this.downloadFile.getName();
            File newDownloadFile = new File(this.downloadFile.getDir()
            + File.separator + this.downloadFile.getName());
            if(newDownloadFile.exists() && newDownloadFile.length() > 0) {  //判断文件是否存在
                // 存在去重命名
                if(this.downloadFile.getName().contains(".")) {
                    targetFilePrefix = this.downloadFile.getName().substring(0, this.downloadFile.getName().lastIndexOf("."));
                    targetFileSuffix = this.downloadFile.getName().substring(this.downloadFile.getName().lastIndexOf("."));
                }
                DebugLog.log("XFDLRunnable", "need rename -- pre: " + targetFilePrefix + " end:" + targetFileSuffix);
                int count = 1;
                String newFileName = targetFilePrefix + "(" + count + ")" + targetFileSuffix;
                newFilePath = this.downloadFile.getDir() + File.separator + newFileName;
                newDownloadFile = new File(this.downloadFile.getDir() + File.separator + newFileName);
                while(newDownloadFile.exists() && newDownloadFile.length() > 0) {
                    DebugLog.log("XFDLRunnable", "need rename -- find exists file " + newFileName + " is exists!!!");
                    newFileName = targetFilePrefix + "(" + ++count + ")" + targetFileSuffix;
                    newFilePath = this.downloadFile.getDir() + File.separator + newFileName;
                    newDownloadFile = new File(this.downloadFile.getDir() + File.separator + newFileName);
                }
                DebugLog.log("XFDLRunnable", "need rename -- find " + newFileName + " is ok!!!");
            }

            // The chosen path is stored before the rename and before status 100, so a listener
            // reading the spec sees the final name.
            this.downloadFile.setFilePath(newFilePath);

            // 当前缓存文件重命名
            cacheFile.renameTo(newDownloadFile);   //重命名

            if(this.listener != null) {
                this.listener.onStatus(100, this);
            }
        } else if((this.cancelled || this.failCount >= 10) && cacheFile != null) {
            this.notifyCancel(cacheFile);
        }
    }
}
