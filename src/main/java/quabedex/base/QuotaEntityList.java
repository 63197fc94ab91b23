/*
 * Keeps QuotaEntity objects in a list that callers fill through getEntities, and picks out those
 * whose users collection holds a given user's id.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

public final class QuotaEntityList {
	private List<QuotaEntity> entities = new LinkedList<QuotaEntity>();

	public QuotaEntityList(final String name) {
	}
	
	public final List<QuotaEntity> getEntities(){
		return entities;
	}
	
	/**
	 * get list of entities for this user
	 * @param user
	 * @return
	 */
	public final List<QuotaEntity> getEntitiesForUser(final User user){
		List<QuotaEntity> target = new LinkedList<QuotaEntity>();
		
		for (QuotaEntity entity : entities) {
			
			// The result is a new list in entity order.
			if( entity.users.contains(user.getId()))
				target.add(entity);
		}
		return target;
	}
}
