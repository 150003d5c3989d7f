/*
 * JPA entity holding one sample of a distributed map's metrics on one node, stored in table
 * MapStats with a non-unique timestamp index. It keeps the map name in column mapName, alongside
 * entry counts and memory, event, hit and lock counts, operation rates and average latencies. The
 * caller fills these public fields before persisting or serializing.
 */
package com.smartfoxserver.grid.admin.data;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = MapStats.TABLE_NAME, indexes = @Index(columnList = BaseStats.COLUMN_TIMESTAMP, unique = false))
public class MapStats extends BaseStats
{
	public static final String TABLE_NAME = "MapStats";
	public static final String COLUMN_MAPNAME = "mapName";

	@Column(name = COLUMN_MAPNAME) private String mapName;
	
	public long ownedEntries;
	public long ownedEntriesMemory;
	public long backupEntries;
	public long backupEntriesMemory;
	public long eventOps;
	public long hits;
	public long lockedEntries;
	
	public double putOps;
	public double getOps;
	public double removeOps;
	
	public long avgPutLatency;
	public long avgGetLatency;
	public long avgRemoveLatency;

	public MapStats() {}

	public MapStats(Long timestamp, String mapName, String instanceName, int type, String group, boolean isMaster)
	{
		super(timestamp, instanceName, type, group, isMaster);

		this.mapName = mapName;
	}

	public String getMapName()
	{
		return mapName;
	}

	/**
	 * Builds a positional array of 14 elements: index 0 is the timestamp, 1 to 7 are the entry,
	 * memory, event, hit and lock longs, 8 to 10 are the put, get and remove doubles, and 11 to 13
	 * are the matching average latencies. The map name and node identity are left out, so
	 * consumers must keep this exact index layout.
	 */
	public ISFSArray toSFSArray()
	{
		ISFSArray res = new SFSArray();
		
		res.addLong(timestamp);

		res.addLong(ownedEntries);
		res.addLong(ownedEntriesMemory);
		res.addLong(backupEntries);
		res.addLong(backupEntriesMemory);
		res.addLong(eventOps);
		res.addLong(hits);
		res.addLong(lockedEntries);
		
		res.addDouble(putOps);
		res.addDouble(getOps);
		res.addDouble(removeOps);
		
		res.addLong(avgPutLatency);
		res.addLong(avgGetLatency);
		res.addLong(avgRemoveLatency);
		
		return res;
	}
}
