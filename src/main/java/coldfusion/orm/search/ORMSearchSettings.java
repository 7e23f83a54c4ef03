/*
 * Reads the optional "search" sub-map of an application's ORM settings into three values
 * (auto-index flag, analyzer language and index base directory) and makes sure that directory
 * exists and is writable. Defaults are set first and then overridden from the map. The directory
 * location comes from the application setting, then the server-wide setting, then a folder under
 * the server root. When the directory cannot be created, is not a directory or is not writable,
 * construction throws IndexDirectoryConfigurationException.
 */
package coldfusion.orm.search;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.File;
import java.util.Map;

public class ORMSearchSettings {

	
	public static  final  String SEARCH = "search";
	public static final String AUTOINDEX="autoindex";
	public static final String  LANGUAGE="language";
	public static final String INDEXDIR = "indexdir";
	public static final String DEFAULT_LANGUAGE ="english";
	
	
	private boolean autoIndex;
	private String language;
	private File indexBaseDir;
	
	/**
	 * Directory resolution runs on every construction, even with no "search" entry, so an unusable
	 * default location also makes the constructor throw.
	 */
	public ORMSearchSettings(Map<String, Object> ormSettings) {
		autoIndex = false;
		language =DEFAULT_LANGUAGE;

		Object searchObj = ormSettings.get(SEARCH);
		String appcfc_indexDir = null;
		if(searchObj != null  && searchObj instanceof  Map){
			Map<String, Object> searchSetting = (Map) searchObj;
			if (searchSetting.get(AUTOINDEX) !=null){
				// The value goes through toString, so a Boolean true or the strings "TRUE" and
				// "Yes" all enable auto-indexing.
				autoIndex =  getBooleanValue(searchSetting.get(AUTOINDEX).toString(), false);
			}
			String languageStr = (String)searchSetting.get(LANGUAGE);
			// An empty string keeps the "english" default rather than clearing the language.
			if (languageStr != null && languageStr.length() > 0 ){
				language = languageStr;
			}
			appcfc_indexDir = (String)searchSetting.get(INDEXDIR);
		}
		resolveAndCreateIndexDir(appcfc_indexDir);
	}


	public File getIndexBaseDir() {
		return indexBaseDir;
	}

	
	public String getLanguage() {
		return language;
	}
	
	public boolean isAutoIndex() {
		return autoIndex;
	}

    private boolean getBooleanValue(String str, boolean defaultVal) {
        if(str == null) {
            return defaultVal;
        }
        else {
            // Only "true" and "yes" count, ignoring case; for example "1" or "on" give false, not
            // the default.
            return "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str);
        }
    }

	
	// this function will resolve and create index directory location.
	// it will use following precedance order to fetch index directory locaiton.
	// if specified , use index directory specified in application.cfc. ( Relative path is relative to application root.)
	// if cf server index dir is Specified , use server directory specified in Server settings.
	// if above does not exists then use default at "<cf root>/ormindex/<appname>"
	private void resolveAndCreateIndexDir(String appcfc_IndexDir){
		String baseIndexPath;
		if( appcfc_IndexDir != null ){
			// The length check guards charAt(1). A leading separator, as in "/data/idx", or a
			// drive letter, as in "C:\idx", marks the path as absolute and it is used unchanged.
			if ((appcfc_IndexDir.length() > 1) && (appcfc_IndexDir.startsWith( File.separator ) || appcfc_IndexDir.charAt( 1 ) == ':')) {
				baseIndexPath = appcfc_IndexDir;
			}else{
				String appLocation = FusionContext.getCurrent().getApplicationPath(); 
				// Any other value, for example "idx", becomes the application path, a separator,
				// then "idx"; a one-character value is always treated this way.
				baseIndexPath = appLocation + File.separator + appcfc_IndexDir;
			}
		}else if( ServiceFactory.getRuntimeService().getORMSearchIndexDirectory() != null && ServiceFactory.getRuntimeService().getORMSearchIndexDirectory().length() > 0){
			String rootIndexPath = ServiceFactory.getRuntimeService().getORMSearchIndexDirectory();
			String appName = FusionContext.getCurrent().getApplicationName();
			baseIndexPath = rootIndexPath + File.separator  + appName;
		}else{
			String cfusionPath = ServiceFactory.getRuntimeService().getRootDir();
			String appName = FusionContext.getCurrent().getApplicationName();
			baseIndexPath = cfusionPath + File.separator + "ormindex" + File.separator +  appName;
		}
		indexBaseDir =  performSanityCheck(baseIndexPath);
	}

	/**
	 * Creates missing parent directories with mkdirs. An existing path is accepted only if it is a
	 * directory. Each failure throws with a message naming the path.
	 */
	private File performSanityCheck(String dirPath){
		File directory = new File(dirPath);
		if(!directory.exists()){
			if(!directory.mkdirs()){
				throw new IndexDirectoryConfigurationException(RB.getString( this, "indexDirCreationFailed", dirPath));
			} 
		} else if(!directory.isDirectory()) {
			throw new IndexDirectoryConfigurationException(RB.getString( this, "IndexPathNotADirectory", dirPath));
		}
		// Writability is checked for both newly created and already existing directories.
		if(!directory.canWrite()) { 
			throw new IndexDirectoryConfigurationException(RB.getString( this, "indexDirNotwritable", dirPath)); 
		}
		return directory;
	} 


	public static class  IndexDirectoryConfigurationException extends RuntimeException {
		public IndexDirectoryConfigurationException( String message) {
			super(message);
		}
	}
}
