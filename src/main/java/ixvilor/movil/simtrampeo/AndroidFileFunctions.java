package ixvilor.movil.simtrampeo;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * All files live in the public Downloads directory, so a read, write or delete of the same name
 * acts on the same file.
 */
public class AndroidFileFunctions
{
  /**
   * Returns the whole file with "\n" after every line, the last one included: "a\nb" comes back as
   * "a\nb\n" and an empty file as "". Any IOException, including a missing file, yields null.
   */
  public static String getFileValue(String filename, Context context)
  {
    try
    {
      StringBuffer outStringBuf = new StringBuffer();
      FileInputStream fIn = new FileInputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename));
      InputStreamReader isr = new InputStreamReader ( fIn ) ;
      BufferedReader inBuff = new BufferedReader(isr) ; 
      
      String inputLine = null;
      
      try
      {
        while ((inputLine = inBuff.readLine()) != null )
        {
          outStringBuf.append(inputLine) ; 
          outStringBuf.append("\n") ; 
        }
      }
      finally
      {
        inBuff.close();
      }
      return outStringBuf.toString() ; 
    }
    catch(IOException e)
    {
      return null;
    }
	  
  }

// appendFileValue - appends to the file; does NOT overwrite.
	public static boolean appendFileValue(String filename, String value, Context context) {
		return writeToFile(filename,value,context, Context.MODE_APPEND);
	}
	
	public static boolean setFileValue(String filename, String value, Context context)
	{
		return writeToFile(filename,value,context, Context.MODE_WORLD_READABLE);
	}
	
public static boolean writeToFile(String filename, String value, Context context,int mode)
  {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		
		//Obtenemos el estado actual de almacenamiento externo (Write)
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			// Podemos escribir en la memoria externa
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			// Podemos leer la memoria externa pero no podemos escribir
			mExternalStorageAvailable = true; 
			mExternalStorageWriteable = false;
		}
		else
		{
			// Ni siquiera podemos leer de la memoria externa!
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		if (mExternalStorageAvailable && mExternalStorageWriteable) 
		{
			//Obtenemos la ruta a la memoria externa y creamos el File (archivo)
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File file = new File(path, filename);
			
			// Only these three modes write. MODE_APPEND keeps the existing content and the other
			// two truncate it. Any other mode returns false.
			if(mode == Context.MODE_WORLD_READABLE || mode == Context.MODE_WORLD_WRITEABLE || mode == Context.MODE_APPEND ) 
			{
				try 
				{
					// Creamos el stream para poder escribir en el archivo
					FileOutputStream fos = new FileOutputStream(file, mode == Context.MODE_APPEND); 
					try
					{
						//Escribimos
						fos.write(value.getBytes());
					}
					finally
					{
						// Cerramos el stream
						fos.close();  
					}
				} 
				catch (IOException e) 
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
      // Reached when storage was not writable (false) or when the write succeeded (true).
      return mExternalStorageWriteable;
  }

public static void deleteFile(String filename, Context context)
{
	  // The result of delete is dropped, so a missing file passes silently.
	  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename).delete();
}

}
