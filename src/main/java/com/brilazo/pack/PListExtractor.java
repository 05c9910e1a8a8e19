/*
 * Reads the bundled asset plist/Products_EN.plist into one string, parses it with
 * Plist.objectFromXml as a list of dictionaries, and turns each dictionary into a Producto added
 * to a CopyOnWriteArrayList. A parse failure prints its stack trace and returns an empty list. A
 * read failure prints its stack trace, and then whatever text was read is parsed. convertIntegers
 * is a separate helper.
 */
package com.brilazo.pack;

import android.content.Context;
import android.util.Log;

import com.brilazo.plist.Plist;
import com.brilazo.plist.XmlParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PListExtractor {

	/**
	 * Parses each string with Integer.parseInt; for example, ["3","10"] gives {3,10}, and a
	 * non-numeric entry throws NumberFormatException.
	 */
	public static int[] convertIntegers(List<String> integers)
	{
		int[] ret = new int[integers.size()];
		for (int i=0; i < ret.length; i++)
		{
		    ret[i] = Integer.parseInt(integers.get(i));
		}
		return ret;
	}
	
	public CopyOnWriteArrayList<Producto> extractProducto(Context c) {

		CopyOnWriteArrayList<Producto> listProductos = new CopyOnWriteArrayList<Producto>();
		
		StringBuffer fileData = new StringBuffer(1024);
		try {
			InputStream istream = c.getResources().getAssets().open("plist/Products_EN.plist");
			BufferedReader in = new BufferedReader(new InputStreamReader(istream));
			String text="";
			// Lines are appended without their line breaks, so the XML is parsed as one joined
			// line.
			while((text=in.readLine())!=null) {
				fileData.append(text);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(fileData != null) {
			ArrayList<?> general = null;
			try {
				general = (ArrayList<?>) Plist.objectFromXml(fileData.toString());
			} catch (XmlParseException e) {
				e.printStackTrace();
			}
			if(general != null) {
				Object[] generalObj = general.toArray();
				for(int i=0;i < generalObj.length;i++) {
					// Each top-level entry is cast to a HashMap and read by the exact key strings
					// used below.
					HashMap<?,?> subHashMap = (HashMap<?,?>)generalObj[i];
					Producto product = new Producto();
					product.setProductId((String)subHashMap.get("ProductId"));
					product.setFamily((String)subHashMap.get("Family"));
					product.setDescription((String)subHashMap.get("Description"));
					// Media is stored as text and parsed to an int here, so a missing or
					// non-numeric value throws and ends the loop.
					product.setMedia(Integer.parseInt((String)subHashMap.get("Media")));
					product.setDesciptionImperial((String)subHashMap.get("Description_imperial"));
					listProductos.add(product);
					Log.v("Plist", "Nou objecte titulo= "+product.getDescription());
				}
			}
		}
		return listProductos;
	}

}
