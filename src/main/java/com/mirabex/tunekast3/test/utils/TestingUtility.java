package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.TestPointGroup;
import com.mirabex.tunekast3.test.TestPointTag;
import com.mirabex.tunekast3.test.Tester;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class TestingUtility
{
	public static ArrayList<Integer> getTestPointsValues(Class<?> testClass)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		// getFields sees only public fields, inherited ones included. Only static int or Integer
		// fields yield a value.
		Field[] fields = testClass.getFields();
		for (int i = 0; i < fields.length; i++) 
		{
			Integer id =  extractStaticIntFromFiled(fields[i]);
			if(id != null)
			{
				list.add(id);
			}
		}
		
		return list;
	}
	
	/**
	 * Get all test point with some tag form annotation
	 * @param testPointTag
	 * @return
	 */
	public static int[] getTestPointsWithTag(int testPointTag)
	{
		return getTestPointsWithTags(new int[]{testPointTag});
	}
	
	
	/**
	 * Get all test point with some tags described in TestPointTag annotations
	 * @param testPointTags
	 * @return
	 */
	public static int[] getTestPointsWithTags(int[] testPointTags)
	{
		HashSet<Integer> list = new HashSet<Integer>();
		
		getTestPointsWithTag(list, TestPoint.class,  testPointTags);
		
		// The order follows HashSet iteration, not field declaration order. Duplicate ids from
		// different classes appear once.
		int[] values = new int[list.size()];
		int i = 0;
		for(Integer id : list)
		{
			values[i] = id;
			i++;
		}
		
		return values;
	}

	public static void getTestPointsWithTag(HashSet<Integer> list,  Class<?> testClass, int[] tags )
	{
		if (testClass != null)
		{
			// check annotation
			Annotation[] annotations = testClass.getAnnotations();
			if (annotations != null)
			{
				for (Annotation annotation : annotations)
				{
					if (annotation instanceof TestPointTag)
					{
						// binarySearch needs tags sorted ascending. With an unsorted array a
						// matching tag can be missed. A single-element array always works.
						if ( Arrays.binarySearch(tags, ((TestPointTag) annotation).tag()) >= 0) // search in annotation test points tag
						{
							// One matching annotation is enough to take all of this class's
							// values.
							list.addAll(getTestPointsValues(testClass));
							break;
						}
					}
				}
			}

			// check all sub classes
			Class<?>[] innerClasses = testClass.getDeclaredClasses();
			// Nested classes are searched whether or not this class matched. Each nested class
			// needs its own TestPointTag to contribute values.
			if (innerClasses != null)
				for (Class<?> class1 : innerClasses)
					getTestPointsWithTag(list, class1, tags);
		}
	}
	
	
	
	
	public static class  SimpleTestPointGroup extends TestPointGroup
	{
		protected int id;
		
		public SimpleTestPointGroup(int id, List<Integer> data)
		{
			super();
			this.id = id;
			this.unsorted.addAll(data);
		}

		public SimpleTestPointGroup(int id, int[] data)
		{
			super();
			this.id = id;
			this.unsorted.ensureCapacity(data.length);
			for(int i=0;i<data.length;i++)
				this.unsorted.add(data[i]);
		}


		@Override
		public void createGroup()
		{
			
		}

		@Override
		public int getId()
		{
			return 0;
		}
	}
	
	
	/**
	 * If we have field with  assigned int value we take this value and return it, else we return null
	 * @param field
	 * @return
	 */
	public static Integer extractStaticIntFromFiled( Field field)
	{
		Integer id = null;
		if(Modifier.isStatic(field.getModifiers()))
		{
			try
			{
				// isAssignableFrom(int.class) is true only for a primitive int field.
				if(field.getType().isAssignableFrom(int.class))
				{
					id = field.getInt(null);
				}
				else
					if(field.getType().isAssignableFrom(Integer.class))
					{
						// A static Integer field holding null throws here. The catch then leaves
						// the result null.
						id = ((Integer)field.get(null)).intValue();
					}
			}
			catch (Throwable e)
			{
				// value can't be read - treat the field as having no value
			}
		}

		return id ;
	}
	
	
	public interface TesterFilter
	{
		public boolean handleTest(int key, Object... params);
	}
	
	public interface StateAndArgumentsWaiter
	{
		public int state();
		/**
		 * @return true if it is right state and data
		 */
		public boolean check(Object arguments);
		/**
		 * The state came
		 * You can complete filter sequence now 
		 */
		public void onFound(Tester filter);
	}
}
