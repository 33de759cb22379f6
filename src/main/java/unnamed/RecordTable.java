/*
 * Keeps a fixed number of name and score entries, highest score first, in memory and mirrors them
 * to a record store, where record i+1 holds entry i as a UTF name followed by a short. The store
 * is opened on first use by a getter or insertScore, seeded from the default tables when empty,
 * then read into the arrays. insertScore shifts lower entries down and rewrites every record.
 * Store and I/O failures are caught, the write helpers close the store on failure, and the
 * in-memory table stays in use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordTable implements LookupTables {	
	private String 				recordStoreName;
	private RecordStore 	store;
	/**
	 * openStore seeds three short-only records when this is non-zero; the constructor sets it to
	 * 0, so the named defaults are used.
	 */
	private short 				fillDefaults;
	private short 				capacity;	
	private String[]			names;
	private short[]				scores;
	
	public RecordTable(String rmsName, int recordCount){	
		recordStoreName = rmsName;		
		fillDefaults = 0;
		capacity = (short) recordCount;
		names = new String[recordCount];
		scores = new short[recordCount];
		store = null;	
	}
	
	private void seedDefaults(){
		addShortRecord((short)0);
		addShortRecord((short)0);
		addShortRecord((short)0);
	}
	
	/**
	 * Seeds the store from the defaultNames and defaultScores tables in LookupTables. Both must
	 * hold at least count entries.
	 */
	private void seedRecords(int count){		
		for (int i = 0; i < count; i++){
			// A failed write closes the store, so the rest are seeded in memory only.
			if(store != null)
				addRecord(defaultNames[i], defaultScores[i]);
			names[i] = defaultNames[i];
			scores[i] = defaultScores[i];			
		}		 
	}
	
	private void openStore(){		
		try{
			// Creates the store if it is absent. It stays open afterwards, and only a failed write
			// closes it.
			store = RecordStore.openRecordStore(recordStoreName, true);
			if(store.getNumRecords() == 0){		
				if ( fillDefaults != 0)
					seedDefaults();				
				else				 
			  	seedRecords(capacity);				
			}						
		}
		catch(RecordStoreException rms){		
		}
	}

	private void closeStore(){	
		if(store != null){						
			try{
				store.closeRecordStore();
			}
			catch(RecordStoreException rms){
			}	
			store = null;
		}
	}
	
	private void addShortRecord(short value){		
		try{		
			byte[] record;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
						
			try{							
				dataOutputStream.writeShort(value);
				record = outputStream.toByteArray();
				dataOutputStream.close();
			}
			catch(IOException ioe)
			{
				// Wrapping the I/O failure lets a single catch close the store for both kinds of
				// error.
				throw new RecordStoreException();	
			}
			
			store.addRecord(record , 0, record.length);			
		}
		catch(RecordStoreException rms){
			// Setting store to null here stops seedRecords from writing any further records.
			closeStore();			
		}
	}	 
	
	private void addRecord(String name, short score){		
		try{		
			byte[] record;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
						
			try{							
				dataOutputStream.writeUTF(name);
				dataOutputStream.writeShort(score);
				record = outputStream.toByteArray();
				dataOutputStream.close();
			}
			catch(IOException ioe)
			{
				throw new RecordStoreException();	
			}
			
			store.addRecord(record , 0, record.length);			
		}
		catch(RecordStoreException rms){
			closeStore();			
		}
	}	 	
	
	private boolean saveAll(){
		try{
			byte[] record = null;	
			
			// If the store still cannot be opened, this returns false and writes nothing.
			if(store == null)
				loadAll();
			if(store == null)
				return false;
			
			for (int i = 0; i < capacity; i++){
				
				try{
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					DataOutputStream dataOutputStream = new DataOutputStream(outputStream);						
					dataOutputStream.writeUTF(names[i]);
					dataOutputStream.writeShort(scores[i]);
					record = outputStream.toByteArray();
					dataOutputStream.close();
				}
				catch(IOException ioe)
				{
					throw new RecordStoreException();	
				}
				
				// Records must already exist as ids 1 to capacity, as seeding creates them; a
				// failure part way through leaves the earlier records rewritten.
				store.setRecord(i + 1, record, 0, record.length);			}		
			return true;
		}
		catch(RecordStoreException rms)
		{
			System.out.println(rms);		
			return false;
		}
				 	
	}
	
	private void loadAll(){
		try{
			byte[] table = null;			
			
			if(store == null)
				openStore();
				
			// A store that could not be opened leaves the table in memory as it is.
			for (int i = 0; i < capacity && store != null; i++){
				// Record ids start at 1, hence i + 1.
				table = store.getRecord(i + 1);
				
				if(table == null) continue;
				
				try{
					
					ByteArrayInputStream inputStream = new ByteArrayInputStream(table);
					DataInputStream dataInputStream = new DataInputStream(inputStream);
						
					names[i] = dataInputStream.readUTF();				 
					scores[i] = dataInputStream.readShort();
												
					dataInputStream.close();
				}
				catch(IOException ioe)
				{
					// An unreadable record keeps the entry's previous value.
					System.out.println(ioe);
				}
			}		
		}
		catch(RecordStoreException rms)
		{
			System.out.println(rms);		
		}
		
	}
	
	public final short getCapacity(){	
		if(store == null) loadAll();		
		return capacity;
	}

	public final String getName(int index){		
		// An out-of-range index gets a placeholder text holding that index instead of throwing.
		if ( index >= capacity || index < 0 )
			return  new StringBuffer().append("ERROE RECORD").append( Integer.toString( index ) ).toString();		
		if(store == null) loadAll();		
		return names[index];
	}

	public final short getScore(int index){		
		if ( index >= capacity || index < 0 )
			return  (short)index;		
		if(store == null) loadAll();
		
		return scores[index];
	}

	/**
	 * Returns the first rank whose score is not higher, so a tie goes above the existing entry:
	 * with scores 50, 40, 30, a score of 40 gives slot 1. It reads the arrays without loading, so
	 * all scores are 0 until a getter or insertScore has run.
	 */
	public final int findSlot(int score){
		for ( int i = 0; i < capacity; i++ )
			if ( score >= scores[i] )
				return i;		
		return -1;
	}
	
	public final boolean insertScore(String name, int score){	
		if(store == null) loadAll();
		// For capacity 3 and scores 50, 40, 30, inserting 45 stops at i 1, moves 40 to the last
		// slot and drops 30, leaving 50, 45, 40. Returns false when the score is below every entry
		// or the save fails.
		for ( int i = 0; i < capacity; i++ )
			if ( score >= scores[i] )
			{
				for ( int j = capacity - 1; j > i; j-- )
				{
					scores[j] = scores[ j-1 ];
					names[j] = names[ j-1 ];
				}
				
				scores[i] = (short)score;
				names[i] = name;
				return saveAll();
			}
		
		return false;
	}
	

}
