/*
 * Keeps the newest reader bundle installed and picks an installed reader folder for a book. run
 * asks the config service for readerVersion; when no folder "Reader_v<version>" exists under the
 * readers folder, it downloads the reader zip there with Downloader.startNonAsync, unzips it into
 * that folder and deletes the zip. generateReaderVersionOfBook matches a book's stored reader
 * version against the installed folders by major number and saves the book on the current user.
 */
package tr.com.torterix.iu.auzef.download;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.devutils.FileUtils;
import tr.com.torterix.iu.auzef.pojo.Book;
import tr.com.torterix.iu.auzef.restful.HttpUtil;

public class ReaderVersioner extends Thread {
	private IUApplication application;
	public ReaderVersioner(IUApplication application) {
		this.application = application;
	}
	@Override
	public void run() {
		String version = getReaderVersionFromServer();
		String readerName = "Reader_v" + version;
		String zipReaderFile = "Reader_v" + version + ".zip";
		// An empty version means the check failed or there was no network. A version holding a
		// separator is refused so it cannot form a path outside the readers folder.
		if (!version.isEmpty() && !version.contains(File.separator) && !getDownloadedReaderVersions().contains(readerName)) {
			String url = "https://mobile.example/servlet/epub/?readers=true";
			// downloadFile puts "/" between the folder and the name, and the name already ends in
			// .zip, so the file lands at the path built below.
			Downloader downloader = new Downloader(url,this.application.getReadersFolder().getAbsolutePath(),zipReaderFile);
			downloader.startNonAsync();
			String zipReaderFilePath = this.application.getReadersFolder().getAbsolutePath()+File.separator+zipReaderFile;
			Downloader.unzipFile(new File(zipReaderFilePath),new File(this.application.getReadersFolder()+File.separator+readerName));
			try {
				new FileUtils().delete(new File(zipReaderFilePath));
			} catch (Exception e) {
			}
			super.run();
			return;
		}
		super.run();
	}
	/**
	 * Returns "" when there is no network, no reply or any error.
	 */
	public String getReaderVersionFromServer() {
		String version = "";
		try {
			ConnectionUtils connectionUtils = new ConnectionUtils();
			if (connectionUtils.isNetworkAvailable(this.application.getApplicationContext())) {
				String url = "https://mobile.example/rest/EbookService/config";
				JSONObject jsonObjectData = HttpUtil.getJSONObjectData(url);
				if (jsonObjectData != null) {
					version = jsonObjectData.getString("readerVersion");
				}
			}
		} catch(Exception e) {
		}
		return version;
	}
	public List<String> getDownloadedReaderVersions() {
		File reader = this.application.getReadersFolder();
		return FileUtils.getSubDirectoryNames(reader);
	}
	/**
	 * A book with no reader version gets the last entry of the folder list. Otherwise the major
	 * number is parsed: "Reader_v3.1" splits on "." to "Reader_v3", then on "Reader_v" to "3". The
	 * last installed folder with the same major wins, so with folders Reader_v2.0 and Reader_v3.4
	 * the book moves to Reader_v3.4; with no match, the stored value stays.
	 */
	public String generateReaderVersionOfBook(long bookId) {
		String readersVersion = "";
		try {
			Book book = this.application.getUserCached().getBook(bookId);
			List<String> readersFolder = getDownloadedReaderVersions();
			if (book != null) {
				if (book.getReadersVersion() == null) {
					book.setReadersVersion(readersFolder.get(readersFolder.size()-1));
				} else {
					String regex = "\\.";
					String readerVerRegex = "Reader_v";
					String currentBookReaderVersions = book.getReadersVersion();
					int currentVer = Integer.parseInt(currentBookReaderVersions.split(regex)[0].split(readerVerRegex)[1]);
					for (String rf : readersFolder) {
						int readerVer = Integer.parseInt(rf.split(regex)[0].split(readerVerRegex)[1]);
						if (currentVer == readerVer) {
							book.setReadersVersion(rf);
						}
					}
				}
			}
			this.application.getCurrentUser().updateBook(book);
			readersVersion = book.getReadersVersion();
		} catch(Exception e) {
		}
		return readersVersion;
	}
}
