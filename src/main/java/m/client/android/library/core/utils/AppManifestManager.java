/*
 * Keeps one shared JSON form of an XML manifest. parse converts XML text, or a stream read through
 * getBytesFromInputstream, with org.json's XML.toJSONObject into m_jsonRoot. find and get pass
 * lookups on that root to XMLUtils. parse must run first, because until then m_jsonRoot is null
 * and toString returns an empty string.
 */
package m.client.android.library.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.XML;

public class AppManifestManager
{
	private static AppManifestManager instance;

	/**
	 * Reads the stream in 8192-byte chunks until read returns -1. It returns null for a null
	 * stream or when an IOException occurs.
	 */
	public static byte[] getBytesFromInputstream(InputStream inputStream)
	{
		if( inputStream == null )
			return null;
		byte[] bytes = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] temp = new byte[8192];
		try
		{
			int readSize = 0;
			while( !((readSize = inputStream.read(temp, 0, 8192)) == -1) )
			{
				baos.write(temp, 0, readSize);
			}
			baos.flush();
			bytes = baos.toByteArray();
			inputStream.close();
			baos.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		return bytes;
	}

	public static AppManifestManager getInstance()
	{
		if( instance == null )
		{
			synchronized( ClassManager.class )
			{
				if( instance == null )
				{
					instance = new AppManifestManager();
				}
			}
		}
		return instance;
	}

	public JSONObject m_jsonRoot = null;

	private AppManifestManager()
	{

	}

	public Object find(String key)
	{
		return XMLUtils.find(this.m_jsonRoot, key);
	}

	public Object get(String mapKey)
	{
		return XMLUtils.get(this.m_jsonRoot, mapKey);
	}

	public void parse(String xml)
	{
		this.m_jsonRoot = XML.toJSONObject(xml);
	}

	@Override
	public String toString()
	{

		if( this.m_jsonRoot == null )
		{
			Logger.print("you have to parse the appmanifest, before getting the value !!");
			return "";
		}

		String strJson = "";
		try
		{
			strJson = this.m_jsonRoot.toString();
		}
		catch( Exception e )
		{
			strJson = "";
			e.printStackTrace();
		}

		return strJson;
	}

	public void parse(java.io.InputStream inputStream)
	{
		try
		{
			// The bytes are decoded with the platform default charset. A null byte array makes new
			// String throw, and the catch then leaves m_jsonRoot as it was.
			String xml = new String(AppManifestManager.getBytesFromInputstream(inputStream));
			parse(xml);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
