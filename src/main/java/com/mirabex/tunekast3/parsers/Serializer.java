/*
 * Two-way conversion contract between a model and its serialized form.
 */
package com.mirabex.tunekast3.parsers;

public interface Serializer<T, S> {
	
	public S serialize(T source, S data);
	
	public T deserialize(S source, T destination);

}
