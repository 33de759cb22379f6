package unnamed;

/**
 * Each table has two rows, row 0 for playerRacers and row 1 for aiRacers, indexed by player. The
 * start tables are percentages of the track; the others feed the Unit parameters of their names.
 */
public interface LevelTables {

	int [][] startX = {{51,40,50,60,50,60,40},{51,42,50,62,50,63,43}};
	
	int [][] startXAlt = {{51,40,50,60,50,60,40},{51,42,50,62,50,63,43}};
	
	int [][] startY = {{1,22,18,22,45,55,55},{1,22,18,22,45,55,55}};
	
	int [][] startYAlt = {{1,22,18,22,45,55,55},{1,22,18,22,45,55,55}};
	
	String[][] playerNames = new String[][]{ 
																				 {"n1","n2","n3","n4","n5","n6","n7"},
																				 {"w1","w2","w3","w4","w5","w6","w7"}
																 					};	
	int [][]ranges =  {{768,656,672,608,672,736,768},{768,672,736,640,672,752,624}};
	int [][]aggroThresholds =  {{16,64,57,64,96,24,80},{16,80,54,64,50,80,48}};
	
	int [][]foulChances =  {{32,21,25,21,25,24,18},{112,22,22,21,18,21,16}};
	int [][]homeMaxXs =  {{64,144,121,149,153,136,156},{112,150,118,149,130,128,128}};
	
	/**
	 * homeMinXsAlt, homeMaxXsAlt and aggressionsAlt hold eleven entries per row, and the other
	 * tables hold seven, so player indices past 6 are valid only in those.
	 */
	int [][]homeMaxXsAlt =  {{64,1,1,1,1,1,1,1,1,1,1},{64,1,1,1,1,1,1,1,1,1,1}};
	int [][]aggressions =  {{48,38,54,21,34,10,32},{32,80,25,53,89,106,124}};

	int [][]aggressionsAlt =  {{112,1,1,1,1,1,1,1,1,1,1},{64,1,1,1,1,1,1,1,1,1,1}};	
	
	int [][]homeMinXs =  {{255,86,246,69,146,10,145},{255,224,73,101,137,200,146}};
	int [][]homeMinXsAlt =  {{80,86,246,69,146,10,96,114,174,197,242},{80,224,73,101,137,200,92,64,94,198,243}};
	
	int [][]shotAccuracies =  {{112,86,54,69,98,74,238},{64,64,73,101,137,222,172}};
}
