package m.client.android.library.core.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * XML 에서 변환된 JSON (org.json.XML) 조회 유틸
 */
public class XMLUtils
{
	/**
	 * key 를 전체 트리에서 찾는다 (깊이 우선, 처음 찾은 값). 없으면 null.
	 */
	public static Object find(JSONObject json, String key)
	{
		if (json == null || key == null)
		{
			return null;
		}
		return findIn(json, key);
	}

	private static Object findIn(Object node, String key)
	{
		if (node instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) node;
			if (obj.has(key))
			{
				return obj.opt(key);
			}
			Iterator<String> keys = obj.keys();
			while (keys.hasNext())
			{
				Object found = findIn(obj.opt(keys.next()), key);
				if (found != null)
				{
					return found;
				}
			}
		}
		else if (node instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) node;
			for (int i = 0; i < arr.length(); i++)
			{
				Object found = findIn(arr.opt(i), key);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * "manifest.network.http" 처럼 점으로 이은 경로를 루트부터 따라간다. 없으면 null.
	 */
	public static Object get(JSONObject json, String mapKey)
	{
		if (json == null || mapKey == null)
		{
			return null;
		}
		Object node = json;
		for (String key : mapKey.split("\\."))
		{
			if (!(node instanceof JSONObject))
			{
				return null;
			}
			node = ((JSONObject) node).opt(key);
			if (node == null)
			{
				return null;
			}
		}
		return node;
	}
}
