/*
 * Keeps a local copy of the server's asset bundle current, working on its own thread. run asks the
 * server for the latest assets timestamp; when no marker for it is found, it downloads the zip
 * into the download folder with Downloader.startNonAsync, unzips it there and deletes the zip. It
 * then replaces the old timestamp markers with one for the new timestamp. getDownloadedFiles lists
 * the subdirectory names of the assets folder, which is where a marker is looked for.
 */
package tr.com.torterix.iu.auzef.download;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.devutils.FileUtils;
import tr.com.torterix.iu.auzef.restful.HttpUtil;

public class AssetVersioner extends Thread {
	private IUApplication application;
	private static final String existFileName = "assetsTimestamp_%s";
	private static final String zipFileName = "assets_%s.zip";
	public AssetVersioner(IUApplication application) {
		this.application = application;
	}
	@Override
	public void run() {
		String timestamp = getAssetVersionFromServer();
		String zipFileName = String.format(this.zipFileName,timestamp);
		String existFileName = String.format(this.existFileName,timestamp);
		String targetFolder = this.application.getDownloadFolder().getAbsolutePath();
		String targetFile = targetFolder + File.separator + zipFileName;
		// An empty timestamp means no network, no reply or a failed request, so nothing is done. A
		// timestamp holding a path separator is refused so that it cannot point outside the folder
		// once joined into a path.
		if (!timestamp.isEmpty() && !timestamp.contains(File.separator) && !getDownloadedFiles().contains(existFileName)) {
			String url = "https://mobile.example/rest/EbookService/uni/downloadAssets/539/";
			// The zip name already ends in .zip, and this URL does not, so downloadFile writes it
			// under exactly this name.
			Downloader downloader = new Downloader(url,targetFolder,zipFileName);
			downloader.startNonAsync();
			Downloader.unzipFile(new File(targetFile),new File(targetFolder));
			try {
				new FileUtils().delete(new File(targetFile));
				for (String downloadedFile : getDownloadedFiles()) {
					// The prefix is the pattern up to and including the underscore,
					// "assetsTimestamp_", so every older marker is removed. This runs before the
					// new marker is made, so the new marker survives.
					if (downloadedFile.startsWith(this.existFileName.substring(0,this.existFileName.indexOf("_")+1))) { // search File and Remove it
						new FileUtils().delete(new File(targetFolder + File.separator + downloadedFile));
					}
				}
				if (!new File(targetFolder + File.separator + existFileName).exists()) {
					// The marker is made as a folder because getDownloadedFiles only lists
					// subdirectory names.
					new File(targetFolder + File.separator + existFileName).mkdirs();
				}
			} catch (Exception e) {
			}
			super.run();
			return;
		}
		super.run();
	}
	public String getAssetVersionFromServer() {
		String timestamp = "";
		try {
			ConnectionUtils connectionUtils = new ConnectionUtils();
			if (connectionUtils.isNetworkAvailable(this.application.getApplicationContext())) {
				String url = "https://mobile.example/rest/EbookService/uni/checkLastAssets/539/";
				JSONObject jsonObjectData = HttpUtil.getJSONObjectData(url);
				if (jsonObjectData != null) {
					timestamp = jsonObjectData.getString("timestamp");
				}
			}
		} catch (Exception e) {
		}
		return timestamp;
	}
	public List<String> getDownloadedFiles() {
		File assetsFolder = this.application.getAssetsFolder();
		return FileUtils.getSubDirectoryNames(assetsFolder);
	}
}
