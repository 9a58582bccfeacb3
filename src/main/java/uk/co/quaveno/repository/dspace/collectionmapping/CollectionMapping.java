/*
 * Holds one row of the key-to-Collection mapping table: its key text, the target Collection and
 * the row id, where -1 marks a mapping not yet stored.
 */
package uk.co.quaveno.repository.dspace.collectionmapping;

import org.dspace.content.Collection;

public class CollectionMapping {
	
	
	private String keyText;
	private Collection collection;
	private int mapId=-1;
	
	public String getKeyText(){
		return this.keyText;
	}
	
	public Collection getCollection(){
		return this.collection;
	}
	
	public void setKeyText(String key){
		this.keyText=key;
	}
	
	public void setCollection(Collection col){
		this.collection=col;
	}

	public int getID() {
		return this.mapId;
	}
	
	public void setID(int id){
		this.mapId=id;
	}

}
