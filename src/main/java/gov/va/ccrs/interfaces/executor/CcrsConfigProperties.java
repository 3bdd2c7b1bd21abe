/*
 * Reads a JavaBeans property of the implementing object by name and returns its getter's result;
 * the runtime class needs both a getter and a setter for that name, or IntrospectionException is
 * thrown.
 */
package gov.va.ccrs.interfaces.executor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

public  interface CcrsConfigProperties {

	default Object  getProperty(String fieldName) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IntrospectionException {
		// Accessing the property using PropertyDescriptor
		 PropertyDescriptor pd = new PropertyDescriptor(fieldName,getClass());
		return pd.getReadMethod().invoke(this);
	 	}
	
}
