/*
 * Downloads a book archive, or a single file, from a URL into a target folder and, for books,
 * unpacks it and refreshes the lists showing it. start runs the transfer on the thread pool
 * through DownloadTask; a successful transfer hands over to UnzipTask, which deletes the zip and
 * then either marks the book complete or, for an update, applies the update folder through
 * UpdateBookTask. startNonAsync runs the same transfer on the caller's thread with no progress or
 * follow-up, and the versioner threads use it together with the static unzipFile. The application,
 * adapters, fragment and book are set through setters before start and are read by the task
 * callbacks.
 */
package tr.com.torterix.iu.auzef.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tr.com.torterix.iu.auzef.adapters.MainAdapter;
import tr.com.torterix.iu.auzef.adapters.SeriesBooksAdapter;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.devutils.FileUtils;
import tr.com.torterix.iu.auzef.fragments.BaseFragment;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.pojo.UpdateBook;

public class Downloader {
    private String downloadUrl;
    private String targetPath;
    private String filesName;
    private DownloadTask downloadTask;
    private Book bookToDownload;
    /**
     * downloadCompleted is set only after a successful unzip or update; downloadCanceled is set
     * only in onCancelled.
     */
    private boolean downloadCompleted = false, downloadCanceled = false;
    private Fragment fragParent;
    private IUApplication application;
    /**
     * updateProcess marks a download that refreshes an installed book. It keeps the book folder on
     * cancel, keeps the book in the download list on an I/O error, and sends a finished unzip to
     * UpdateBookTask.
     */
    private boolean fileExist = false,updateProcess = false;
    private MainAdapter mainAdapter;
    private String absolutePath;
    private SeriesBooksAdapter seriesBooksAdapter;

    /**
     * DownloadTask joins target and filesName directly, while downloadFile puts "/" between them,
     * so a target used with start must end in a separator.
     */
    public Downloader(String url, String target, String filesName) {
        this.downloadUrl = url;
        this.targetPath = target;
        this.filesName = filesName;
    }

    /**
     * setApplication must be called first, because both versioner threads and the cancel and
     * finish paths use application. Each call also starts the reader and asset checks, which run
     * alongside the download.
     */
    public void start() {
        new ReaderVersioner(this.application).start();
        new AssetVersioner(this.application).start();
        downloadTask = new DownloadTask();
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startNonAsync() {
        downloadFile();
    }

    /**
     * Needs start to have run, as downloadTask is only created there. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so the partial archive is never unzipped.
     */
    public void cancel() {
        application.removeADownload(bookToDownload);
        downloadTask.cancel(true);
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }
        if (seriesBooksAdapter != null) {
            seriesBooksAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Same as cancel, but refreshes only the adapter given here, not the stored ones.
     */
    public void cancel(MainAdapter mainAdapter) {
        application.removeADownload(bookToDownload);
        downloadTask.cancel(true);
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Stops the transfer but leaves the book in the application's download list; onCancelled still
     * runs.
     */
    public void cancelWithoutObjectRemove() {
        downloadTask.cancel(true);
    }

    public boolean isFileExist() {
        if (new File(targetPath).exists())
            return true;
        else
            return fileExist;
    }

    public void setBookToDownload(Book book) {
        this.bookToDownload = book;
    }

    public Book getBookToDownload() {
        return bookToDownload;
    }

    public boolean isDownloadCompleted() {
        return downloadCompleted;
    }

    /**
     * Also caches the download folder path, which the task callbacks use to build book paths, so
     * this must come before start.
     */
    public void setApplication(IUApplication application) {
        this.application = application;
        this.absolutePath = application.getDownloadFolder().getAbsolutePath();
    }

    public void setAdapterToRefresh(MainAdapter adapter) {
        this.mainAdapter = adapter;
    }

    public void setSeriesBooksAdapter(SeriesBooksAdapter seriesBooksAdapter) {
        this.seriesBooksAdapter = seriesBooksAdapter;
    }

    public void setFragParent(Fragment frag) {
        this.fragParent = frag;
    }

    public boolean isUpdateProcess() {
        return updateProcess;
    }

    public void setUpdateProcess(boolean updateProcess) {
        this.updateProcess = updateProcess;
    }

    /**
     * Streams the URL to disk on a pool thread, publishing percent progress. The result is true
     * when the stream was read to its end or stopped by cancel, and false on any error.
     */
    private class DownloadTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... aurl) {
            URLConnection conexion;
            int total;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(downloadUrl);
                conexion = url.openConnection();
                // 300000 ms, five minutes, covering only the connect step.
                conexion.setConnectTimeout(300000);
                conexion.connect();
                // -1 when the server sends no length, and then no progress is published.
                total = conexion.getContentLength();
                input = new BufferedInputStream(conexion.getInputStream(), 8192);
                // targetPath is joined without a separator, so it must end with one: targetPath
                // "/d/books/" and filesName "b1", with a book set, give "/d/books/b1.zip". The
                // .zip suffix for book and zip downloads matches the name that onPostExecute and
                // UnzipTask look for.
                String filesNameFull = targetPath + filesName + (downloadUrl.endsWith(".zip") || (bookToDownload != null) ? ".zip" : "");
                output = new FileOutputStream(filesNameFull);
                byte data[] = new byte[1024];
                long pass = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // pass is a long so that pass * 100 cannot overflow on large files; 512 of
                    // 2048 bytes gives 25.
                    pass += count;
                    if (total > 0)
                        publishProgress("" + (int) ((pass * 100) / total));
                    output.write(data, 0, count);
                    // Breaking leaves a partial file behind. onPostExecute never sees the true
                    // result, because a cancelled task gets onCancelled.
                    if (isCancelled()) {
                        break;
                    }
                }
                output.flush();
                output.close();
                input.close();
                return true;
            } catch (IOException e) {
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e1) {
                    e.printStackTrace();
                }
                Log.e("IOError: ", e.getLocalizedMessage());
                // the adapters belong to the main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (mainAdapter != null) {
                        if (mainAdapter.isVisibleBook(bookToDownload)) {
                            mainAdapter.bookDownloadinError(bookToDownload);
                        }
                    }
                    if (seriesBooksAdapter != null) {
                        if (!isUpdateProcess()) {
                            application.removeADownload(bookToDownload);
                            seriesBooksAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e1) {
                    e.printStackTrace();
                }
                Log.e("Error: ", e.getMessage());
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (mainAdapter != null) {
                if (mainAdapter.isVisibleBook(bookToDownload)) {
                    mainAdapter.setDownloadProgress(Integer.parseInt(values[0] + ""));
                }
            }
            if (seriesBooksAdapter != null) {
                seriesBooksAdapter.setDownloadProgress(values[0] + "", bookToDownload);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mainAdapter != null) {
                mainAdapter.notifyDataSetChanged();
            }
            if (seriesBooksAdapter != null) {
                seriesBooksAdapter.notifyDataSetChanged();
            }
            // a download that failed midway leaves only part of the archive, which is not unzipped
            if (result && (downloadUrl.endsWith(".zip") || (bookToDownload != null))) {
                // Checks for the archive under the same name doInBackground wrote before
                // unzipping.
                if (new File(targetPath + filesName + ".zip").exists())
                    new UnzipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            downloadCanceled = true;
            application.refreshDownloads();
            if (mainAdapter != null) {
                mainAdapter.notifyDataSetChanged();
            }
            if (seriesBooksAdapter != null) {
                seriesBooksAdapter.notifyDataSetChanged();
            }
            if (!isUpdateProcess()) {
                File filePath = new File(absolutePath + "/" + bookToDownload.getBookFolderPath());
                new RemoveBooksFolder(filePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Synchronous form of the transfer, with no progress, cancel or callbacks. Failures are only
     * logged, so a caller learns of one only when the file is missing or broken at unzip. With no
     * book set and a URL not ending in .zip, filesName is used as given.
     */
    public void downloadFile() {
        try {
            URL url = new URL(downloadUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(300000);
            connection.connect();
            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
            String filesNameFull = targetPath + "/" + filesName + (downloadUrl.endsWith(".zip") || (bookToDownload != null) ? ".zip" : "");
            OutputStream outputw = new FileOutputStream(filesNameFull);
            byte[] datas = new byte[1024];
            int counts = 0;
            while ((counts = input.read(datas)) != -1) {
                outputw.write(datas, 0, counts);
            }
            outputw.flush();
            outputw.close();
            input.close();
        } catch (IOException e) {
            Log.e("IOError: ", e.getLocalizedMessage());
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        }
    }

    /**
     * Extracts every file entry of fil under target, creating target and each entry's parent
     * folders. Directory entries are skipped because writing their files creates them. Returns
     * false on any exception, possibly after some entries were written.
     */
    public static boolean unzipFile(File fil, File target) {
        if (!target.exists()) {
            target.mkdirs();
        }
        try {
            BufferedInputStream bufferedin;
            bufferedin = new BufferedInputStream(new FileInputStream(fil));
            ZipInputStream zis = new ZipInputStream(bufferedin);
            // The trailing separator makes the prefix check exact: a target "/d/books" does not
            // accept "/d/books2/x".
            String targetRoot = target.getCanonicalPath() + File.separator;

            byte b[] = new byte[8192];
            int length;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                File toWrite = new File(target, ze.getName());
                // skip entries that would be written outside the target folder
                if (!toWrite.getCanonicalPath().startsWith(targetRoot)) {
                    continue;
                }
                toWrite.getParentFile().mkdirs();
                BufferedOutputStream fo = new BufferedOutputStream(new FileOutputStream(toWrite));
                while ((length = zis.read(b)) != -1) {
                    fo.write(b, 0, length);
                }
                fo.close();
            }
            zis.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private class UnzipTask extends AsyncTask<Void, Void, Void> {
        private boolean unzipped;

        @Override
        protected Void doInBackground(Void... voids) {
            // Unpacks into targetPath without its last character, so "/d/books/" becomes
            // "/d/books". This relies on the trailing separator that DownloadTask needs.
            unzipped = unzipFile(new File(targetPath + filesName + ".zip"), new File(targetPath.substring(0, targetPath.length() - 1)));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // a broken archive ends the download as an error, not as a downloaded book
            if (!unzipped) {
                application.removeADownload(bookToDownload);
                if (mainAdapter != null) {
                    mainAdapter.bookDownloadinError(bookToDownload);
                    mainAdapter.notifyDataSetChanged();
                }
                if (seriesBooksAdapter != null) {
                    seriesBooksAdapter.notifyDataSetChanged();
                }
                return;
            }
            // Copies the book's thumbnail to its archive thumb path under the download folder.
            new FileUtils().copy(new File(bookToDownload.getThumbsPath()), new File(absolutePath + "/" + bookToDownload.getArchiveThumbPathWithoutAppDir()));
            // removeBooksZip and the steps below start together; the zip is deleted on the pool
            // while the update or the completion goes on.
            new removeBooksZip().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            if (isUpdateProcess()) {
                new UpdateBookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                downloadCompleted = true;
                application.refreshDownloads();
                ((BaseFragment) fragParent).notifyAdapterDownloadComplete(bookToDownload);
                if (mainAdapter != null) {
                    mainAdapter.notifyDataSetChanged();
                }
                if (seriesBooksAdapter != null) {
                    seriesBooksAdapter.notifyDataSetChanged();
                }
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Applies the update folder to the installed book off the main thread, then deletes the update
     * folder "<newsId>_<bookFolderPath>" and reports completion.
     */
    public class UpdateBookTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            updateDiversityBook();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            String updateFolder = absolutePath + "/" + bookToDownload.getNewsId() + "_" + bookToDownload.getBookFolderPath();
            File filePath = new File(updateFolder);
            new RemoveBooksFolder(filePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            downloadCompleted = true;
            application.refreshDownloads();
            ((BaseFragment) fragParent).notifyAdapterDownloadComplete(bookToDownload);
            if (mainAdapter != null) {
                mainAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Deletes "<bookFolderPath>/<bookFolderPath>.zip" under the download folder; a failed delete
     * is only logged.
     */
    public class removeBooksZip extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String zipFile = absolutePath + "/" + bookToDownload.getBookFolderPath() + "/" + bookToDownload.getBookFolderPath() + ".zip";
                new FileUtils().delete(new File(zipFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mainAdapter != null) {
                mainAdapter.notifyDataSetChanged();
            }
            if (seriesBooksAdapter != null) {
                seriesBooksAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes filePath through FileUtils.delete off the main thread; errors are only logged.
     */
    public class RemoveBooksFolder extends AsyncTask<Void, Void, Void> {
        private File filePath;

        RemoveBooksFolder(File filePath) {
            this.filePath = filePath;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                new FileUtils().delete(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    public boolean isDownloadCanceled() {
        return downloadCanceled;
    }

    /**
     * Merges the update folder "<newsId>_<bookFolderPath>" into the book folder
     * "<bookFolderPath>", both under the download folder. Without an auzef_ver_edit.json, the
     * whole update folder is copied over the book; with one, only the entries it lists are
     * changed.
     */
    private void updateDiversityBook(){
        List<UpdateBook> updateBookList = new ArrayList<>();

        try{
            String diversityPath = absolutePath+ "/" +bookToDownload.getNewsId()+"_"+bookToDownload.getBookFolderPath();
            String mainPath = absolutePath+"/"+bookToDownload.getBookFolderPath();

            File f = new File(diversityPath + "/auzef_ver_edit.json");
            if(!f.exists()) {
                new FileUtils().copy(new File(diversityPath),new File(mainPath));
            } else {
                String diversityFilePath = f.getAbsolutePath();

                FileReader fr = new FileReader(diversityFilePath);
                JsonReader jsonReader = new JsonReader(fr);
                try {
                    // The file is an array of objects mapping a relative path to an action. For
                    // example, {"OEBPS\\p1.html":"edit"} copies OEBPS/p1.html from the update
                    // folder, while the value "remove" deletes that path from the book.
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            UpdateBook updateBook = new UpdateBook();
                            String name = jsonReader.nextName();
                            // Backslash separators are turned into "/" so the key joins cleanly
                            // into a path.
                            updateBook.setKey(name.replaceAll("\\\\","/"));
                            updateBook.setValue(jsonReader.nextString());
                            updateBookList.add(updateBook);
                        }
                        jsonReader.endObject();
                    }
                    // The trailing separator keeps the containment check exact, as in unzipFile.
                    String mainRoot = new File(mainPath).getCanonicalPath() + File.separator;
                    if(updateBookList.size() > 0){
                        for(UpdateBook updateBook : updateBookList){
                            File diversitySourceFile = new File(absolutePath+ "/" +bookToDownload.getNewsId()+"_"+bookToDownload.getBookFolderPath()+"/"+updateBook.getKey());
                            File mainFile = new File(mainPath+"/"+updateBook.getKey());
                            // a key that leads out of the book's folder is skipped
                            if (!mainFile.getCanonicalPath().startsWith(mainRoot))
                                continue;
                            if(updateBook.getValue().equals("remove")){
                                if(mainFile.exists()){
                                    // The removal runs on the pool and is not waited for, so it
                                    // may finish after the update is reported.
                                    new RemoveBooksFolder(mainFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                new FileUtils().copy(diversitySourceFile,mainFile);
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    jsonReader.endArray();
                    jsonReader.close();
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }


    }
}
