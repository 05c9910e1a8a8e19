/*
 * Receives images shared from other apps and hands them to the share fragment. onCreate loads
 * typefaces and the kiosk preferences, then inspects the incoming intent. A single send of an
 * image type adds its stream Uri to imageUris, and a multiple send of an image type replaces
 * imageUris with the intent's list. Video types and other actions leave the list as it was.
 * Fragment_ShareActivity_Principal is shown in every case, and onActivityResult forwards results
 * to it. onDestroy deletes the temporary fotossend and tars folders in the private Mitsubishi
 * directory.
 */
package com.brilazo.mitsubishi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.brilazo.pack.PListExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ShareActivity extends FragmentActivity{

	//--SHARED PREF
	private SharedPreferences prefs;
	
	//--Tipografies
	Typeface tipografiaBold, tipografiaGotham;
	ArrayList<Uri> imageUris = new ArrayList<Uri>();
	//--Libreria per extreure la llista d'imatges
	PListExtractor plistExtractor = new PListExtractor();
	
	boolean isMother = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shareactivity_main);
        
        tipografiaBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_Bold.otf");
        tipografiaGotham = Typeface.createFromAsset(getAssets(), "fonts/GOTHAM-LIGHT_0.OTF");
        
        //--SHARED PREF
        prefs = getSharedPreferences("MisPreferenciasKiosk", Context.MODE_PRIVATE);
        
        Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();

	    // The branch needs both a matching action and a non-null MIME type. Types such as
	    // "image/jpeg" pass the prefix test and reach the image handlers.
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	        if (type.startsWith("image/")) {
	            handleSendImage(intent);
	        }else if (type.startsWith("video/")){
	        	//TODO LOGICA PER VIDEOS
	        }
	    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {	    	
	        if (type.startsWith("image/")) {
	            handleSendMultipleImages(intent);
	        }else if (type.startsWith("video/")){
	        	//TODO LOGICA PER VIDEOS
	        }
	    }
	    
	    //--Mostrem el fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content,new Fragment_ShareActivity_Principal()).commit();
		
    }//ON CREATE
	
	//----------------
	//--GETS-SETS----
	//---------------
	
	public SharedPreferences getPrefs(){
		return prefs;
	}
	
	public Typeface getTipoBold(){return tipografiaBold;}
	public Typeface getTipoGotham(){return tipografiaGotham;}
	
	void handleSendImage(Intent intent) {
	    // For ACTION_SEND, EXTRA_STREAM holds a single Uri. A null extra leaves the list empty,
	    // and the size log then shows 0.
	    Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri != null) {
	    	imageUris.add(imageUri);
	    	Log.v("ShareKid", "handleSendImage imageUri= "+imageUri);
	    }
	    Log.v("ShareKid", "handleSendImage imageUris size()= "+imageUris.size());
	}

	void handleSendMultipleImages(Intent intent) {
	    // Replaces rather than appends, so the initial empty list is discarded. The result may be
	    // null, which the log and the loop guard against; in that case getListImages returns null.
	    imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    Log.v("ShareKid", "handleSendImage imageUris size()= "+(imageUris != null ? imageUris.size() : 0));
	    if (imageUris != null) {
	    	for(Uri imageUri: imageUris){
	    		Log.v("ShareKid", " handleSendMultipleImages imageUri= "+imageUri);
	    	}
	    }
	}
	
	public PListExtractor getPlistExtractor(){return plistExtractor;}
	
	public ArrayList<Uri> getListImages(){return imageUris;}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        try{
	        // Obtenim el fragment principal
	        Fragment_ShareActivity_Principal fragment = (Fragment_ShareActivity_Principal) getSupportFragmentManager().findFragmentById(R.id.fragment_content);
	        fragment.onActivityResult(requestCode, resultCode, data);
        }catch(Exception e){}
    }
	
	@Override
	public void onDestroy(){
		Log.v("Mitsubishi","On Destroy MainActivity");
		deleteTemporalFiles();
		super.onDestroy();
	}
	
	
	//Metode que elimina les fotos temporals
	private void deleteTemporalFiles() {
		try{
			// Both folders are cleared on destroy. Errors are ignored so the activity still
			// finishes destroying.
			File directory = new File(this.getDir("Mitsubishi", MODE_PRIVATE)+"/fotossend/");
			deleteRecursive(directory);
			
			File directoryTars = new File(this.getDir("Mitsubishi", MODE_PRIVATE)+"/tars/");
			deleteRecursive(directoryTars);
		}catch(Exception e){}
	}
	
	void deleteRecursive(File fileOrDirectory) {
	    // Recursion deletes children first, since File.delete cannot remove a non-empty directory.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);
	    Log.v("Delete","fileOrDirectory= "+fileOrDirectory.getAbsolutePath());
	    fileOrDirectory.delete();
	}
	
	//Mètode que comprova l'idioma del dispositiu
	public boolean checkLocale(){
		Locale loc = Locale.getDefault();	
		boolean isLangEng = false;
		
		String language = loc.toString().toLowerCase(Locale.getDefault());
		// This is a substring test on the lowercased locale: "en_gb" yields true, "ca_es" yields
		// false.
		if (language.contains("en")){isLangEng = true;}
		else{isLangEng = false;}
		
		return isLangEng;
	}

}
