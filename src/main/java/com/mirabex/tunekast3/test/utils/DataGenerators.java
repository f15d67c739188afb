/*
 * Holds named groups of test-data generators built from a JSON description, and the generator
 * types that can be built from it. addFromJSON reads each group, has createFromJSON build every
 * item by its "type" field, and stores the groups by id. Each generator gets its tags, then the
 * injected Context, then its "data" config, in that order, so configure can rely on the context.
 * The static deepCopyJson and getFieldCopy call each other to copy nested JSON values.
 * DataGeneratorSequence wraps other generators and, by default, hands out their results in turn,
 * wrapping back to the first.
 */
package com.mirabex.tunekast3.test.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@Singleton
public class DataGenerators
{
	/**
	 * Passed to every generator built by createFromJSON; only generators that override setContext
	 * keep it.
	 */
	private Context context;

	@Inject
	public DataGenerators(Context context)
	{
		this.context = context;
	}

	/**
	 * Keyed by group id. A later group with the same id replaces the earlier one.
	 */
	private HashMap<String, DataGroup> groups = new HashMap<String,DataGroup>();

	/**
	 * Expects {"groups":[{"id","description","tags":[...],"items":[...]}]}. Entries that are not
	 * JSON objects are skipped, and a missing "groups" or "items" array adds nothing.
	 */
	public void addFromJSON( JSONObject json )
	{
		// Any exception ends the whole read. Groups already stored stay in the map, and the group
		// being built is dropped.
		try
		{
			JSONArray groupsArray = json.optJSONArray("groups");
			if( groupsArray!=null )
			{
				for( int i=0;i<groupsArray.length(); i++ )
				{
					JSONObject groupJson = groupsArray.optJSONObject(i);
					if( groupJson!=null )
					{
						// optString gives an empty id when "id" is missing, and addGroup then
						// leaves the group out.
						String groupId = groupJson.optString("id");
						DataGroup group = new DataGroup(groupId);
						group.setDescription(groupJson.optString("description"));
						fillStringsFromJSONArray(groupJson.optJSONArray("tags"),group.getTags());
						JSONArray itemsArray = groupJson.optJSONArray("items");
						if(itemsArray!=null)
						{
							for(int j = 0; j < itemsArray.length(); j++)
							{
								JSONObject generatorJson = itemsArray.optJSONObject(j);
								if( generatorJson!=null )
								{
									// May return null for an unknown type or a failed class load;
									// DataGroup.add ignores null and empty-id generators.
									DataGenerator generator = createFromJSON( generatorJson );
									group.add(generator);
								}
							}
						}
						addGroup(group);
					}
				}
			}

		}
		catch (Exception err)
		{
		}
	}

	private void addGroup( DataGroup group )
	{
		if(group!=null && !TextUtils.isEmpty(group.getId()))
		{
			groups.put(group.getId(), group);
		}
	}

	/**
	 * Appends every element of data, as a string, to strings. Nothing happens when either argument
	 * is null or the array is empty. Existing entries are kept, so repeated calls accumulate.
	 */
	public static void fillStringsFromJSONArray( JSONArray data, ArrayList<String> strings )
	{
		if( strings!=null && data!=null && data.length()>0 )
		{
			// Grows the list once up front instead of once per add.
			strings.ensureCapacity(data.length());
			for(int i=0;i<data.length();i++)
			{
				String tmp = data.optString(i);
				if(tmp!=null)
				{
					strings.add(tmp);
				}
			}
		}
	}


	/**
	 * Builds one generator from {"id","type","tags","data"} plus "class" for the class type.
	 * Returns null for null input, an unknown or missing type, an empty class name, or a class
	 * that is not a DataGenerator or fails to construct.
	 */
	public DataGenerator createFromJSON( JSONObject generatorJson )
	{
		DataGenerator generator = null;
		if(generatorJson!=null)
		{
			String generatorId = generatorJson.optString("id");
			String typeStr = generatorJson.optString("type");
			JSONArray tags = generatorJson.optJSONArray("tags");
			// Unmatched strings map to INVALID, which has no case below, so the result stays null.
			int dataType = GeneratorTypes.fromString(typeStr);
			switch (dataType)
			{
				case GeneratorTypes.JSON:
				{
					JSONObject data = generatorJson.optJSONObject("data");
					generator = new JSONObjectDataGenerator(generatorId,dataType);
					fillStringsFromJSONArray(tags,generator.getTags());
					generator.setContext(context);
					generator.configure(data);
					break;
				}
				case GeneratorTypes.STRING:
				{
					String data = generatorJson.optString("data");
					generator = new StringDataGenerator(generatorId,dataType);
					fillStringsFromJSONArray(tags,generator.getTags());
					generator.setContext(context);
					generator.configure(data);
					break;
				}
				case GeneratorTypes.CLASS:
				{
					// For the class type, the named class must extend DataGenerator and have a
					// public (String, int) constructor. It receives the id and the CLASS code, 2.
					String className = generatorJson.optString("class");
					JSONObject data = generatorJson.optJSONObject("data");
					if(!TextUtils.isEmpty(className))
					{
						Class generatorClass = null;

						try
						{
							generatorClass = Class.forName(className);
							if( DataGenerator.class.isAssignableFrom(generatorClass))
							{
								DataGenerator generic_generator = (DataGenerator) generatorClass.getConstructor(String.class,Integer.TYPE).newInstance(generatorId,dataType);
								fillStringsFromJSONArray(tags,generic_generator.getTags());
								generic_generator.setContext(context);
								generic_generator.configure(data);
								generator = generic_generator;
							}
						}
						catch(Throwable error)
						{
							// Catches Throwable, so missing classes, absent constructors and
							// errors thrown inside configure all produce null rather than
							// propagating.
							generator = null;
						}
					}
					break;
				}
			}
		}
		return generator;
	}

	/**
	 * These boxed types are immutable, so getFieldCopy can share them instead of copying.
	 */
	private static boolean isSimpleJsonType( Object obj )
	{
		return (obj instanceof Integer) ||
			   (obj instanceof Long) ||
			   (obj instanceof Boolean) ||
			   (obj instanceof Float) ||
			   (obj instanceof Double);
	}

	/**
	 * Copies one JSON value. Strings become new instances, and objects and arrays are copied
	 * recursively. Any other type, including null, yields null, so such elements are left out of
	 * copied arrays.
	 */
	private static Object getFieldCopy( Object object )
	{
		Object value = null;
		if( object!=null )
		{
			if(isSimpleJsonType(object))
			{
				value = object;
			}
			else if(object instanceof String)
			{
				value = new String((String)object);
			}
			else if( object instanceof JSONObject)
			{
				value = deepCopyJson((JSONObject) object);
			}
			else if(object instanceof JSONArray)
			{
				JSONArray array = new JSONArray();
				for(int pos = 0;pos<((JSONArray)object).length();pos++)
				{
					Object field_data = ((JSONArray)object).opt(pos);
					Object field_copy = getFieldCopy(field_data);
					if( field_copy!=null )
					{
						array.put(field_copy);
					}
				}
				value = array;
			}
		}

		return value;
	}

	/**
	 * Copies every key of source into a new JSONObject through getFieldCopy. A null source, or any
	 * exception during the copy (logged), gives null rather than a partial copy.
	 */
	public static JSONObject deepCopyJson( JSONObject source )
	{
		JSONObject to = null; //with no data
		if(source!=null)
		{
			try
			{
				to = new JSONObject();
				Iterator<?> keys = source.keys();
				while (keys.hasNext())
				{
					// keys() of a JSONObject yields String keys, so the cast holds.
					String key = (String) keys.next();
					Object v = source.opt(key);
					Object value = getFieldCopy(v);
					if( v!=null )
					{
						to.put(key, value);
					}
				}
			}
			catch (Exception err)
			{
				LogFactory.get().e(DataGenerators.class, "deepCopyJson Error",err);
				to = null;
			}
		}
		return to;
	}


	/**
	 * Integer codes for the "type" field of a generator entry.
	 */
	public static class GeneratorTypes
	{
		public static final int INVALID = -1;
		public static final int JSON = 0;
		public static final int STRING = 1;
		public static final int CLASS = 2;

		/**
		 * Case-insensitive, so "JSON", "Json" and "json" all give JSON. Null, empty or other
		 * strings give INVALID.
		 */
		public static int fromString( String type )
		{
			int value = INVALID;
			if(!TextUtils.isEmpty(type))
			{
				if("json".equalsIgnoreCase(type))
				{
					value = JSON;
				}
				else if("string".equalsIgnoreCase(type))
				{
					value = STRING;
				}
				else if("class".equalsIgnoreCase(type))
				{
					value = CLASS;
				}
			}
			return value;
		}
	}


	/**
	 * A named set of generators keyed by generator id, plus a description and tags.
	 */
	public static class DataGroup
	{
		public DataGroup(String id)
		{
			this.id = id;
			tags = new ArrayList<String>();
			items = new HashMap<String, DataGenerator>();
		}

		/**
		 * A generator with the same id replaces the one already stored.
		 */
		public void add( DataGenerator generator )
		{
			if( generator!=null && !TextUtils.isEmpty(generator.getId()))
			{
				items.put(generator.getId(), generator);
			}
		}

		private String description;
		public String getDescription()
		{
			return description;
		}

		private String id;

		public void setDescription(String description)
		{
			this.description = description;
		}

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		private HashMap<String, DataGenerator> items;

		public HashMap<String, DataGenerator> getItems()
		{
			return items;
		}

		/**
		 * An empty or null id returns null without a map lookup.
		 */
		public DataGenerator getGenerator(String id)
		{
			DataGenerator data = null;
			if( !TextUtils.isEmpty(id) )
			{
				data = items.get(id);
			}
			return data;
		}

		public void setItems(HashMap<String, DataGenerator> items)
		{
			this.items = items;
		}

		private ArrayList<String> tags;

		public ArrayList<String> getTags()
		{
			return tags;
		}

		public void setTags(ArrayList<String> tags)
		{
			this.tags = tags;
		}

		/**
		 * Case-insensitive match against the tags list. A null or empty param is always false.
		 */
		public boolean hasTag(String param)
		{
			boolean hasTag = false;
			if(!TextUtils.isEmpty(param))
			{
				for (String tag : tags)
				{
					if(param.equalsIgnoreCase(tag))
					{
						hasTag = true;
						break;
					}
				}
			}
			return hasTag;
 		}

	}

	/**
	 * Base type: configure receives the raw config taken from the JSON entry, and gen returns a
	 * value each time it is called.
	 */
	public static abstract class DataGenerator
	{
		private String id;
		private int type;

		public DataGenerator( String id, int type )
		{
			this.id = id;
			this.type = type;
			this.description = "";
			tags = new ArrayList<String>();
		}

		public abstract void configure( Object config );
		public abstract Object gen();

		/**
		 * Does nothing here. Subclasses that need a Context override it, as
		 * LoadFromAssetsDataGenerator does.
		 */
		public void setContext( Context context )
		{
		}

		public String getDescription()
		{
			return description;
		}

		public ArrayList<String> getTags()
		{
			return tags;
		}

		public void setTags(ArrayList<String> tags)
		{
			this.tags = tags;
		}

		/**
		 * Same case-insensitive rule as DataGroup.hasTag.
		 */
		public boolean hasTag(String param)
		{
			boolean hasTag = false;
			if(!TextUtils.isEmpty(param))
			{
				for (String tag : tags)
				{
					if(param.equalsIgnoreCase(tag))
					{
						hasTag = true;
						break;
					}
				}
			}
			return hasTag;
		}

		/**
		 * Empty or null tags are ignored; duplicates are not checked.
		 */
		public void addTag(String param)
		{
			if(!TextUtils.isEmpty(param))
			{
				tags.add(param);
			}
		}


		public void setDescription(String description)
		{
			this.description = description;
		}

		private String description;
		private ArrayList<String> tags;

		public String getId()
		{
			return id;
		}

		public int getType()
		{
			return type;
		}

		public void _setType( int newType )
		{
			type = newType;
		}

		public void _setId( String newId )
		{
			id = newId;
		}


	}


	/**
	 * Returns the configured string unchanged on every gen call.
	 */
	public static class StringDataGenerator extends DataGenerator
	{
		public StringDataGenerator(String id, int type)
		{
			super(id, type);
		}

		private String data;
		@Override public void configure( Object config )
		{
			// createFromJSON passes the result of optString here, so the cast is to a String.
			data = (String)config;
		}

		@Override public Object gen( )
		{
			return data;
		}

	}

	/**
	 * gen returns the same configured instance every time, so changes a caller makes to it show up
	 * in later results.
	 */
	public static class JSONObjectDataGenerator extends DataGenerator
	{
		public JSONObjectDataGenerator(String id, int type)
		{
			super(id, type);
		}

		private JSONObject json;
		@Override public void configure( Object config )
		{
			json = (JSONObject)config;
		}

		@Override public Object gen( )
		{
			return json;
		}

	}

	/**
	 * Downloads a string from the configured "url" on each gen call and returns it as a String or
	 * bytes, according to the configured "type".
	 */
	public static class LoadFromUrlDataGenerator extends DataGenerator
	{
		public LoadFromUrlDataGenerator(String id, int type)
		{
			super(id,type);
		}

		private String url;
		/**
		 * Stays ERROR until configure reads a valid "type", and gen returns null for ERROR even
		 * when the download succeeds.
		 */
		private int returnType = ResultTypes.ERROR;
		@Override public void configure( Object config )
		{
			JSONObject cfg = (JSONObject)config;
			if(cfg!=null)
			{
				url = cfg.optString("url");
				String returnedTypeString = cfg.optString("type");
				returnType = ResultTypes.fromString(returnedTypeString);
			}
		}

		@Override public Object gen( )
		{
			Object data = null;
			String url_string = MirabexHttpUtils.downloadString(url);
			// A failed or empty download gives null, whatever the result type.
			if( !TextUtils.isEmpty(url_string) )
			{
				switch (returnType)
				{
					case ResultTypes.ERROR:
						break;
					case ResultTypes.STRING:
					{
						data = url_string;
						break;
					}
					case ResultTypes.BYTES:
					{
						// getBytes() encodes with the platform default charset.
						data = url_string.getBytes();
						break;
					}
				}
			}
			return data;
		}


		/**
		 * Result codes: "string" gives STRING and "bytes" gives BYTES, case-insensitively;
		 * anything else gives ERROR.
		 */
		public static class ResultTypes
		{
			public static final int ERROR = -1;
			public static final int STRING = 0;
			public static final int BYTES = 1;

			public static int fromString( String type )
			{
				int value = ERROR;
				if(!TextUtils.isEmpty(type))
				{
					if("string".equalsIgnoreCase(type))
					{
						value = STRING;
					}
					else if("bytes".equalsIgnoreCase(type))
					{
						value = BYTES;
					}
				}
				return value;
			}
		}

	}


	/**
	 * Same as the URL generator, but reads the "fileName" entry from the app's assets, using the
	 * Context set by setContext.
	 */
	public static class LoadFromAssetsDataGenerator extends DataGenerator
	{
		public LoadFromAssetsDataGenerator(String id, int type)
		{
			super(id,type);

		}

		private Context context;
		@Override public void setContext( Context context )
		{
			this.context = context;
		}

		private String fileName;
		private int returnType = LoadFromUrlDataGenerator.ResultTypes.ERROR;
		@Override public void configure( Object config )
		{
			JSONObject cfg = (JSONObject)config;
			if(cfg!=null)
			{
				fileName = cfg.optString("fileName");
				String returnedTypeString = cfg.optString("type");
				returnType = LoadFromUrlDataGenerator.ResultTypes.fromString(returnedTypeString);
			}
		}

		@Override public Object gen( )
		{
			Object data = null;
			// Needs setContext to have run first. createFromJSON calls it before configure, so
			// generators built from JSON have it.
			String url_string = MirabexHttpUtils.loadStringFromFileInAssets(context,fileName);
			if( !TextUtils.isEmpty(url_string) )
			{
				switch (returnType)
				{
					case LoadFromUrlDataGenerator.ResultTypes.ERROR:
						break;
					case LoadFromUrlDataGenerator.ResultTypes.STRING:
					{
						data = url_string;
						break;
					}
					case LoadFromUrlDataGenerator.ResultTypes.BYTES:
					{
						data = url_string.getBytes();
						break;
					}
				}
			}
			return data;
		}

	}

	/**
	 * Delegates gen to a list of generators chosen by a shared index. All index changes are
	 * synchronized on this object.
	 */
	public static class DataGeneratorSequence extends DataGenerator
	{

		public DataGeneratorSequence(String id, int type)
		{
			super(id, type);
			generators = new ArrayList<DataGenerator>();
			generatorIndex = 0;
			eachRequestNewData = true;
		}

		/**
		 * Takes no config; generators are added through add.
		 */
		@Override public void configure( Object config )
		{
		}

		private ArrayList<DataGenerator> generators;
		private int generatorIndex;

		private boolean eachRequestNewData;
		public void setEachRequestNewData( boolean value )
		{
			eachRequestNewData = value;
		}

		public boolean isEachRequestNewData( )
		{
			return eachRequestNewData;
		}

		public void resetSequence( )
		{
			changeSequence(0);
		}

		/**
		 * A negative index is clamped to 0. An index at or beyond the end of the list is wrapped
		 * back to 0 by the next gen call.
		 */
		public void changeSequence( int newIndex )
		{
			synchronized (this)
			{
				if(newIndex<0)
				{
					generatorIndex = 0;
				}
				else if(generatorIndex>generators.size())
				{
					generatorIndex = generators.size()-1;
				}
				else
				{
					generatorIndex = newIndex;
				}
			}

		}

		/**
		 * Only advances the index; gen wraps it. With 3 generators, index 2 becomes 3, and the
		 * next gen resets it to 0.
		 */
		public void switchToNext( )
		{
			synchronized (this)
			{
				generatorIndex++;
				if(generatorIndex<0)
				{
					generatorIndex = 0;
				}
				else if(generatorIndex>generators.size())
				{
					generatorIndex = generators.size()-1;
				}
			}
		}

		/**
		 * Returns this so calls can be chained, for example seq.add(a).add(b).
		 */
		public DataGeneratorSequence add( DataGenerator generator )
		{
			synchronized (this)
			{
				generators.add(generator);
			}
			return this;
		}

		public DataGeneratorSequence remove( DataGenerator generator )
		{
			synchronized (this)
			{
				generators.remove(generator);
			}
			return this;
		}

		/**
		 * Picks the generator at the current index, wrapping an out-of-range index to 0, and
		 * advances when eachRequestNewData is set. With generators A, B, C, successive calls
		 * return A, B, C, A. An empty list gives null.
		 */
		@Override public Object gen( )
		{
			DataGenerator generator = null;
			synchronized (this)
			{
				if( generators.size()>0 )
				{
					if( generatorIndex>=generators.size() )
					{
						generatorIndex = 0;
					}
					else if( generatorIndex<0 )
					{
						generatorIndex = 0;
					}

					generator = generators.get(generatorIndex);
					if(eachRequestNewData)
					{
						// The lock on this is reentrant, so calling switchToNext while holding it
						// does not block.
						switchToNext();
					}
				}
			}
			// The chosen generator runs outside the lock, so a slow one, such as a URL download,
			// does not block other callers.
			return (generator != null) ? generator.gen() : null;
		}


	}

}
