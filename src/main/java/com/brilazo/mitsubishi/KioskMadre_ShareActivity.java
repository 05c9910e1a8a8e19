/*
 * Hosts the share screen for a chosen set of gallery photos. onCreate loads two asset typefaces
 * and the kiosk shared preferences, then reads the Directori, a "lista" of photo paths and the
 * isSmartPrinter flag from the extras. It converts each path to a Uri and shows
 * Fragment_KioskMadre_ShareActivity_Principal, while the getters expose the typefaces,
 * preferences, extractor and Uri list. A missing or empty list skips the fragment and goes
 * straight back to the gallery. onDestroy removes the temporary fotossend and tars folders under
 * the app's private Mitsubishi directory.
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
import android.view.KeyEvent;

import com.brilazo.pack.Directori;
import com.brilazo.pack.PListExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class KioskMadre_ShareActivity  extends FragmentActivity{
	
	//--SHARED PREF
	private SharedPreferences prefs;
	
	//--Tipografies
	Typeface tipografiaBold, tipografiaGotham;
	
	//--Libreria per extreure la llista d'imatges
	PListExtractor plistExtractor = new PListExtractor();
	
	Directori directori;
	
	//--Llista de paths de les fotos
	ArrayList<String> listPath = new ArrayList<String>();
	ArrayList<Uri> imageUris = new ArrayList<Uri>();
	
	/**
	 * Starts true but is overwritten whenever extras exist. getBoolean reads an absent key as
	 * false, so extras without this flag switch the mode to false.
	 */
	private boolean isSmartPrinter = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shareactivity_main);
        
        tipografiaBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_Bold.otf");
        tipografiaGotham = Typeface.createFromAsset(getAssets(), "fonts/GOTHAM-LIGHT_0.OTF");
        
        //--SHARED PREF
        prefs = getSharedPreferences("MisPreferenciasKiosk", Context.MODE_PRIVATE);
        
		//--Recuperem paràmetres
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			directori = (Directori) extras.getSerializable("Directori");
			// getStringArrayList can yield null, replacing the initialised empty list; the check
			// below covers both null and empty.
			listPath = extras.getStringArrayList("lista");
			isSmartPrinter = extras.getBoolean("isSmartPrinter");
		}
		
		if(listPath != null && listPath.size() > 0){
			for(String path: listPath){
				// Order is preserved: paths "a.jpg" then "b.jpg" give a Uri list of two entries in
				// that same order.
				imageUris.add(Uri.parse(path));
			}
			//--Mostrem el fragment
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content,new Fragment_KioskMadre_ShareActivity_Principal()).commit();
		}else{
			returnBack();
		}
    }//ON CREATE
	
	/**
	 *	Torna a l'activity anterior (Galeria_View)
	 */
	public void returnBack(){
		Intent intent = new Intent(this,Galeria_View.class); 
		intent.putExtra("Directori", directori);
		intent.putExtra("isSmartPrinter", isSmartPrinter);
		startActivity(intent); 
		finish();
	}
	
	public void returnHome(){
		Intent intent = new Intent(this,MainActivity.class); 
		intent.putExtra("firstTime", false);
		// Unlike returnBack, this always sends isSmartPrinter true and firstTime false, whatever
		// value this activity received.
		intent.putExtra("isSmartPrinter", true);
		startActivity(intent); 
		finish();
	}
	
	//----------------
	//--GETS-SETS----
	//---------------
	
	public SharedPreferences getPrefs(){
		return prefs;
	}
	
	public Typeface getTipoBold(){return tipografiaBold;}
	public Typeface getTipoGotham(){return tipografiaGotham;}
	
	public PListExtractor getPlistExtractor(){return plistExtractor;}
	
	public ArrayList<Uri> getListImages(){return imageUris;}
	

	@Override
	public void onDestroy(){
		Log.v("Mitsubishi","On Destroy MainActivity");
		deleteTemporalFiles();
		super.onDestroy();
	}
	
	
	//Metode que elimina les fotos temporals
	private void deleteTemporalFiles() {
		try{
			// getDir creates the private directory if needed. Each subfolder is removed with all
			// its contents, and any exception is swallowed so destruction carries on.
			File directory = new File(this.getDir("Mitsubishi", MODE_PRIVATE)+"/fotossend/");
			deleteRecursive(directory);
			
			File directoryTars = new File(this.getDir("Mitsubishi", MODE_PRIVATE)+"/tars/");
			deleteRecursive(directoryTars);
		}catch(Exception e){}
	}
	
	void deleteRecursive(File fileOrDirectory) {
	    // Children are deleted before their parent because File.delete only removes empty
	    // directories.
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
		// This is a substring match on the lowercased locale string: "en_us" gives true, "es_es"
		// gives false.
		if (language.contains("en")){isLangEng = true;}
		else{isLangEng = false;}
		
		return isLangEng;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Does the same navigation as returnBack. Returning true also consumes every other key.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent intent = new Intent(this,Galeria_View.class); 
			intent.putExtra("Directori", directori);
			intent.putExtra("isSmartPrinter", isSmartPrinter);
			startActivity(intent); 
			finish();
	    }

	    return true;
	    
	}

}
