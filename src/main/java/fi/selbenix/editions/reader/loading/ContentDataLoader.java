/*
 * Turns a gzip-compressed JSON stream into a ContentData that holds tappable page links and
 * optional crosswords data. loadContentData inflates and parses the stream with readGzippedFile.
 * It then builds one ContentDataLink for each valid entry of the "links" array through parseLink
 * and parseRect, and hands the "feat" object to Gson through parseCrosswords. Invalid links are
 * logged and skipped without failing the whole load, while unreadable input yields null.
 */
package fi.selbenix.editions.reader.loading;

import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.editions.reader.model.ContentData;
import fi.selbenix.editions.reader.model.ContentDataLink;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentDataLoader
{
	/**
	 * Inflates the whole stream into memory in 10 KiB character chunks before parsing, so the JSON
	 * must fit in memory. Closing the reader also closes the gzip and source streams. Any failure,
	 * such as non-gzip input or malformed JSON, is logged and gives null.
	 */
	private static JSONObject readGzippedFile(InputStream stream)
	{
		try
		{
			StringWriter stringWriter = new StringWriter();

			try (InputStreamReader inputStreamReader = new InputStreamReader(new GZIPInputStream(stream)))
			{
				char[] buffer = new char[10 * 1024];
				int readCount;

				while ((readCount = inputStreamReader.read(buffer)) > 0)
				{
					stringWriter.write(buffer, 0, readCount);
				}
			}

			String json = stringWriter.toString();
			stringWriter.close();

			return new JSONObject(json);
		}
		catch (Exception e)
		{
			Log.warn(e);

			return null;
		}
	}

	ContentData loadContentData(InputStream stream)
	{
		JSONObject json = readGzippedFile(stream);

		if (json == null)
		{
			return null;
		}

		boolean hasLinks = json.has("links");
		boolean hasFeat = json.has("feat");
		boolean hasCrosswords = hasFeat && json.optJSONObject("feat").has("crosswords");

		// Input with neither a "links" key nor a "feat.crosswords" entry has nothing to show, so
		// null is returned instead of an empty ContentData.
		if (!hasLinks && !hasCrosswords)
		{
			return null;
		}

		ArrayList<ContentDataLink> contentDataLinks = null;

		JSONArray linksArray = json.optJSONArray("links");
		// An absent or empty links array leaves the list null, not empty, in the result.
		if (linksArray != null && linksArray.length() > 0)
		{
			contentDataLinks = new ArrayList<>();

			for (int i = 0; i < linksArray.length(); ++i)
			{
				ContentDataLink link = parseLink(linksArray.optJSONObject(i));
				if (link != null)
				{
					contentDataLinks.add(link);
				}
				else
				{
					Log.warn("Invalid link in JSON at path, JSON: '" + linksArray + "'" +
					         ", index " + i + ".");
				}
			}
		}

		// The whole "feat" object is mapped, not just its crosswords entry. Without "feat" the
		// crosswords part is null.
		CrosswordsPageModel crosswords = parseCrosswords(json.optJSONObject("feat"));

		return new ContentData(contentDataLinks, crosswords);
	}

	/**
	 * A link needs an "r" rectangle array and a "u" string that parses as an absolute URL. A
	 * missing or invalid part logs a warning and gives null.
	 */
	ContentDataLink parseLink(JSONObject linkJSON)
	{
		JSONArray rectJSONArray = linkJSON.optJSONArray("r");
		if (rectJSONArray == null)
		{
			Log.warn("Link JSON is missing rect '" + linkJSON + "'.");

			return null;
		}

		String URLString = linkJSON.optString("u");
		if (URLString == null)
		{
			Log.warn("Link JSON is missing URL '" + linkJSON + "'.");

			return null;
		}

		RectF rect = parseRect(rectJSONArray);
		if (rect == null)
		{
			return null;
		}

		URL URL;

		try
		{
			URL = new URL(URLString);
		}
		catch (MalformedURLException e)
		{
			Log.warn("Malformed URL '" + URLString + "'.");

			return null;
		}

		ContentDataLink link = new ContentDataLink();
		link.setArea(rect);
		link.setURL(URL);

		return link;
	}

	/**
	 * Reads [x, y, width, height] and converts it to RectF edges, so [10, 20, 100, 50] becomes
	 * left 10, top 20, right 110, bottom 70.
	 */
	RectF parseRect(JSONArray rectJSONArray)
	{
		if (rectJSONArray == null)
		{
			return null;
		}

		if (rectJSONArray.length() != 4)
		{
			Log.warn("Expected 4 values, array is: '" + rectJSONArray + "'.");

			return null;
		}

		for (int i = 0; i < 4; ++i)
		{
			double value = rectJSONArray.optDouble(i, -1);

			// Non-numeric entries read as -1 and are rejected. x and y may be zero, but width and
			// height must be positive.
			if (value == -1 || value < 0 || i >= 2 && value <= 0)
			{
				Log.warn("Invalid value at index " + i + ", array is: '" + rectJSONArray +"'.");

				return null;
			}
		}

		float x = (float) rectJSONArray.optDouble(0);
		float y = (float) rectJSONArray.optDouble(1);
		float width = (float) rectJSONArray.optDouble(2);
		float height = (float) rectJSONArray.optDouble(3);

		return new RectF(x, y, x + width, y + height);
	}

	/**
	 * Bridges org.json to Gson by serialising the object to text and reparsing it as a Gson tree
	 * before mapping it onto CrosswordsPageModel.
	 */
	private CrosswordsPageModel parseCrosswords(JSONObject featJson)
	{
		if (featJson == null)
		{
			return null;
		}

		Gson gson = new GsonBuilder().create();
		Type type = new TypeToken<CrosswordsPageModel>() {}.getType();
		JsonParser parser = new JsonParser();
		JsonObject object = (JsonObject) parser.parse(featJson.toString());
		CrosswordsPageModel crosswords = null;
		try
		{
			crosswords = gson.fromJson(object, type);
		}
		catch (Exception e)
		{
			// Crosswords data that cannot be parsed is ignored.
		}

		return crosswords;
	}
}
