/*
 * Holds the application Context and builds each online DAO the first time it is asked for. Later
 * calls return that same instance.
 */
package net.jalraro.eorder2.manager;

import android.content.Context;

import net.jalraro.eorder2.onlinedata.dao.DocumentOnlineDao;
import net.jalraro.eorder2.onlinedata.dao.FileOnlineDao;

/**
 * Lazily creates and holds the online DAOs
 *
 */
public class EorderApiManager {
	
	private DocumentOnlineDao documentDao;
	private FileOnlineDao fileDao;
	
	private final Context context;
	
	public EorderApiManager(Context context){
		this.context = context;
	}

	public FileOnlineDao getFileDao(){
		if (fileDao==null){
			fileDao = new FileOnlineDao(context);
		}
		return fileDao;
	}
	
	public DocumentOnlineDao getDocumentDao(){
		if (documentDao==null){
			documentDao = new DocumentOnlineDao(context);
		}
		return documentDao;
	}
}
