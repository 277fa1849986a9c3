/*
 * Loads an INI-style text file from the app's private storage into a map keyed "[section].field",
 * lets callers read and change entries, and writes the map back out as INI text. writeToFile
 * re-reads the file, merges values from a JSON object whose members are sections mapping fields to
 * values, then rewrites the whole file, so keys absent from the JSON survive. Comment lines are
 * not kept, and sections and fields are written in HashMap order. readFromFile, getValue and
 * setValue build keys in one shared StringBuffer, so calls on one instance should not overlap.
 * copiaArquivo separately copies an asset into private storage.
 */
package br.com.jaldazo.msitef.model;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 *
 * Objetivo: manter os campos e seções do arquivo de configuração para uso do
 * Clisitef.
 * 
 *
 ******************************************************************************/
public class IniFileUtils {

	private final Context context; 
	
	private final HashMap<String, String> map;
	
	private final StringBuffer sbCampo;
	
	public IniFileUtils(Context context){
		
		this.context = context;
		this.map     = new HashMap<String, String>();
		this.sbCampo = new StringBuffer();
	}
	
	public void readFromFile(String fileName) {
				
		// Old entries are dropped first. If the file can't be opened, the error is logged and the
		// map stays empty.
		map.clear();
		InputStream inputStream;
		StringBuffer arquivoStr = new StringBuffer();
		
		try {
			
			inputStream = context.openFileInput(fileName);
			InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			char []arqChars = new char[1024];
			int nsize = 0;
			
			while( true ) {

				nsize = reader.read(arqChars);
				if( nsize <= 0 ) {
					break;
				}
				
				for (int i = 0; i < nsize ; i++) {
					// The file is read as UTF-8, the charset writeToFile writes it in.
					arquivoStr.append(arqChars[i]);
				}
			}
			inputStream.close();
		} catch (Exception e) {
			Log.e("IniFileUtils", "LOGCAT INIFile.readFromFile:" + e.getMessage());
		}
		
		// Splitting on runs of CR/LF drops blank lines and accepts both Unix and Windows line
		// endings.
		String[] atributos = arquivoStr.toString().split("[\\r\\n]+");				
		String   arqSecao  = "";
		for (int i = 0; i < atributos.length; i++) {
			
			String  tmpatributo = atributos[i], valor, campo;
			int posInicio = tmpatributo.indexOf('[');			
			if (posInicio >= 0) {

				int posFinal = tmpatributo.indexOf(']', posInicio + 1);
				if( posFinal >= 0 ) {
					
					int posComentario = tmpatributo.indexOf(';');
					// A line is a section header only when no ';' comes before the '['. Example: "
					// [CliSiTef] ; x" sets the section to "CliSiTef", while "; [x]" is not treated
					// as a header.
					if( posComentario < 0 || posComentario > posInicio ) {
						
						arqSecao = tmpatributo.substring(posInicio + 1, posFinal).trim();
						continue;
					}
				}
			}
									
			posInicio = tmpatributo.indexOf('='); 
			if( posInicio >= 0 ) {
				
				campo = tmpatributo.substring(0, posInicio).trim();

				// A line that starts with '=' gives an empty campo, kept as it is.
				if( campo.startsWith(";") ){
					
					continue;
				}
				
				// The field name is trimmed but the value is not. Example: "Porta = 4096" stores "
				// 4096" under "[sec].Porta".
				valor = tmpatributo.substring(posInicio + 1);
				
				sbCampo.setLength(0);
				sbCampo.append("[");
				sbCampo.append(arqSecao);
				sbCampo.append("].");
				sbCampo.append(campo);
				// Lines read before any header use an empty section, giving keys like "[].campo".
				// A repeated field overwrites the earlier one, and lines with no '=' are dropped.
				map.put(sbCampo.toString(), valor);
			}
		}
	}
	
	public String getValue(String secao, String campo, String vdefault) {
		
		sbCampo.setLength(0);
		sbCampo.append("[");
		sbCampo.append(secao);
		sbCampo.append("].");
		sbCampo.append(campo);
		
		String retValue = map.get(sbCampo.toString());
		// The stored value is returned untrimmed. The default is used only when the key is absent.
		return (retValue != null)? retValue : vdefault;
	}
	
	public void writeToFile(String fileName, String jsonConfig) {

		try {

			// Re-reading first makes the JSON a merge over the current file contents rather than a
			// replacement of them.
			readFromFile(fileName);
			JSONObject jsonIniFile = new JSONObject(jsonConfig);

			for (Iterator iteratorObj = jsonIniFile.keys(); iteratorObj.hasNext();) {
				
				String  secao = (String) iteratorObj.next(), campo;
				
				Log.d("FileIniUtils Seção", secao);
				JSONObject jsonObjectCampo = jsonIniFile.getJSONObject(secao);

				for (Iterator iteratorObjCampo = jsonObjectCampo.keys(); iteratorObjCampo.hasNext();) {
					
					campo = (String) iteratorObjCampo.next();
					
					Log.d("FileIniUtils", "Field:" +campo);  
					Log.d("FileIniUtils Json", jsonObjectCampo.getString(campo));
					
					// A JSON null, and equally the string "null", removes the field, because
					// setValue treats "null" as a delete.
					if (jsonObjectCampo.isNull(campo)) {
						
						Log.d("IniFileUtils", "Excluindo Field:" +campo); 
						setValue(secao, campo, "null");
						
					} else {
					
						setValue(secao, campo, jsonObjectCampo.getString(campo));
					}
				}
                Log.d("FileIniUtils seção 2", secao);
 				
 				
			}
			
			// This is reached only when all the JSON parsed. Invalid JSON leaves the file
			// unchanged while the map keeps the re-read entries plus any values already applied.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(convertMapToString().getBytes(StandardCharsets.UTF_8));
			fos.close();
		
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		
		} catch (IOException e) {
			
			e.printStackTrace();
		
		} catch (JSONException e) {
			
			e.printStackTrace();
		}		
	}
	
	/**
	 * value must not be null, since equals is called on it. The text "null" deletes the key
	 * instead of storing it.
	 */
	public void setValue(String secao, String campo, String value) {
 
		sbCampo.setLength(0);
		sbCampo.append("[");
		sbCampo.append(secao);
		sbCampo.append("].");
		sbCampo.append(campo);
		
		if( value.equals( "null" ) ){
				
		     map.remove(sbCampo.toString());
		   
		} else
		    map.put(sbCampo.toString(), value);	
		
		String result = map.toString();
		if (result != null ) {
			
				Log.d("Result:", result);
		}
	}
	
	/**
	 * Groups entries by section. Example: the keys "[A].x", "[B].y" and "[A].z" give
	 * "[A]\nx=..\nz=..\n[B]\ny=..\n", with sections in HashMap order. Each section is written
	 * once, when its first entry is met.
	 */
	public String convertMapToString() {
		
		Iterator<Map.Entry<String, String>> it     = map.entrySet().iterator();
		Iterator<Map.Entry<String, String>> itS;
		String tmpsecao;

		StringBuilder stringBuilder = new StringBuilder();
		StringBuilder stringSecoes  = new StringBuilder();
		
	    while (it.hasNext()) {
	        
	    	 Map.Entry<String, String> par = it.next();

	         // The section is the key part up to its "].", e.g. "[CliSiTef]" from
	         // "[CliSiTef].Porta"; the field is the rest, dots and all.
	         tmpsecao = par.getKey().substring(0, par.getKey().indexOf("].") + 1);
	         if (!stringBuilder.toString().contains(tmpsecao)) {

	             itS = map.entrySet().iterator();
	             stringSecoes.append(tmpsecao + "\n");
	             while (itS.hasNext()) {
	                
	                 Map.Entry<String, String> parS = itS.next(); 
	                 String chaveS = parS.getKey();
	                 if(chaveS.startsWith(tmpsecao)) {

	                	 // Adding 1 skips the '.' after the bracket. For example,
	                	 // "[CliSiTef].Porta" with the 10-character prefix "[CliSiTef]" yields
	                	 // "Porta".
	                	 stringSecoes.append(chaveS.substring(tmpsecao.length() + 1));
	                	 stringSecoes.append("=");
	                	 stringSecoes.append(parS.getValue());
	                	 stringSecoes.append("\n");
	                 }
	             }
	          }
	          stringBuilder.append(stringSecoes);
	          stringSecoes.setLength(0);
	    }
	    
	    return stringBuilder.toString();
	}
	
    /**
     * Copies the asset of the same name into private storage, overwriting any existing file. It
     * returns the copy's absolute path, or "" when any step fails, after logging the error.
     */
    public String copiaArquivo(String nomeArquivo){
    	 	
    	InputStream in = null;
    	FileOutputStream out = null;
    	String caminhoArquivo = "";
    	
    	 try {

    		 in = context.getAssets().open(nomeArquivo);
    		 out = context.openFileOutput(nomeArquivo, Context.MODE_PRIVATE);

    		 byte[] buffer = new byte[1024];
    		 int read;
    		
    		 while ((read = in.read(buffer)) > 0) {
    			 
    			 	out.write(buffer, 0, read);
    		 	}
            
    		 	out.flush();
    		 	out.close();
    		 	in.close();
    		 	
    		 	caminhoArquivo = context.getFileStreamPath(nomeArquivo).getAbsolutePath();
    	 	}
    	 	catch(Exception e){
    	 	
    	 		Log.e("IniFileUtils", "Copia arquivo ["+ nomeArquivo +"]" + e.getMessage());
    	 	}
    	 	finally {
    	 		try {
    	 			if (in != null) in.close();
    	 			if (out != null) out.close();
    	 		} catch (IOException ignored) {
    	 		}
    	 	}

    	 return caminhoArquivo;
    }
}
