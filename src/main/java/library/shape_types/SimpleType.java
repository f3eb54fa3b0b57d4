/*
 * Extends Shape with an id, drawing with a color and scale factor, containment and intersection
 * tests against another SimpleType under a parameter table, and conversion to a
 * TranslationLibrary.
 */
package library.shape_types;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Hashtable;

import library.types.TranslationLibrary;

public interface SimpleType extends Shape 
{

	public void setId(String id);
	
	public String getId();
	
	public void render(Graphics2D g, Color color, double factor);
	
	public boolean contains(SimpleType other, Hashtable<String, Object> otherParams);
	
	public boolean intersects(SimpleType other, Hashtable<String, Object> otherParams);
	
	
	public TranslationLibrary getTranslationLibray();
	
}
