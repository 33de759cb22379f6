/*
 * Draws a scrolling top-down playing field, clipped to a 176 by 208 area: a pre-tiled background
 * buffer, field lines, panels, pillars, markers and animated spots, all placed in world
 * coordinates and shifted by the camera. The constructor sizes the buffer and buildTiles fills it.
 * init supplies the panel and frame state, and loadLayout supplies the pillar and marker geometry;
 * the public image fields must be set before loadLayout and the paint calls. setCamera moves the
 * view. render draws the background layers, while the pillar, sprite and bottom-panel painters are
 * separate so the caller can interleave them with its own drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardView implements LookupTables {
	private Image			panelImage;
	private Image			tileBuffer;
	private Graphics	 bufferGraphics;

	/**
	 * Six frame indices that nextFrame rewrites; init allocates them, so nextFrame must not run
	 * before init.
	 */
	private byte[]			frameIndices;
	/**
	 * nextFrame sets this with blinkTimer at 5. paintEdges counts the timer down once per render
	 * and clears blinking when it drops below zero, which happens on the sixth render.
	 */
	private boolean		 blinking;
	private int				blinkTimer;	
	
	private int			 tileWidth;
	private int			 tileHeight;
	private int			 columns;
	private int			 rows;
	private int			 bufferWidth;
	private int			 bufferHeight;
	private int			 mapWidth;
	private int			 mapHeight;
	private int			 cameraX;
	private int			 cameraY;
	/**
	 * These hold the negated remainders of the camera position against the tile size. The
	 * repeating tile buffer is drawn slightly up and left by them, so its pattern stays aligned
	 * with the world.
	 */
	private int			 offsetY;
	private int			 offsetX;
	
	
	public Image				pillarImage;
	public Image				markerImage;	
	public Image				topImage;
	public Image				edgeImage;
	public Image				groundImage;
	public AnimatedSprite spotSprite = null;
	public int[]				spotXs = null;
	public int[]				spotYs = null;
	/**
	 * Each pillar position is the centre of the pillar's bottom edge, because the painters
	 * subtract half the width and the full height.
	 */
	private int[]			 pillarX;
	private int[]			 pillarY;
	private int				pillarWidth;
	private int				pillarHeight;
	/**
	 * markerY marks the bottom of the half-image that is shown, because the painters subtract
	 * markerHalfHeight from it.
	 */
	private int[]			 markerX;
	private int[]			 markerY;
	private int				markerWidth;
	private int				markerHalfHeight;


	public BoardView(int tileW, int tileH, int colsCount, int rowsCount){
		tileWidth = tileW;
		tileHeight = tileH;		 
		columns = colsCount;
		// Two spare rows make the buffer taller than the view, so shifting it up by offsetY (at
		// most one tile) still covers the bottom.
		rows = rowsCount + 2;		
		bufferWidth = columns * tileWidth;
		bufferHeight = rows * tileHeight;		
	}

	/**
	 * Fills an off-screen buffer with copies of one tile, once, so render draws a single image per
	 * frame. For example, 11 columns of 16-pixel tiles give a 176-pixel-wide buffer. Only startX,
	 * startY, boardWidth and boardHeight are kept, and the first two become the camera
	 * position.
	 */
	public final void buildTiles(Image tileImage, int startX, int startY, int levelCount, int totalNormal, int boardWidth, int boardHeight) {		
		// The buffer is built once here and reused every frame; the tile copies never overlap, so
		// the loop order does not matter.
		tileBuffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = tileBuffer.getGraphics();		
		
		for(int i = 0; i < columns; i++){		
			for (int j = 0; j < rows; j++) {
				bufferGraphics.setClip(0,0,bufferWidth,bufferHeight);
			  bufferGraphics.drawImage(tileImage, tileWidth * i, tileHeight * j, Graphics.TOP|Graphics.LEFT);		
			}
		}	
		// Starts a full tile up and left rather than at the camera's remainders; the next
		// setCamera replaces these values.
		offsetY = -tileHeight;
		offsetX = -tileWidth;		
		mapWidth = boardWidth;
		mapHeight = boardHeight;
		cameraX = startX;
		cameraY = startY;		
	}
	
	public final void setCamera(int x, int y) {
		// For example, y 37 with 16-pixel tiles gives offsetY -5, so the background moves 5 pixels
		// up while the world moves 37.
		offsetY = -(y % tileHeight);
		offsetX = -(x % tileWidth);		
		cameraX = x;
		cameraY = y;
	}
	
	public final void init(Image panel, Image[] pillar, Image[] character, Image[] tableShort) {	
		// Only the panel image is kept; the frame indices must exist before nextFrame runs.
		panelImage = panel;
		frameIndices = new byte[6];
		nextFrame();		
	}	

	public final void render(Graphics g) {			
		// Layers are drawn back to front, so the field lines lie over the tiles and the panel and
		// edge images lie over both. paintEdges also steps the blink timer, so the timer runs only
		// while render is being called.
		g.setClip(0,0,bufferWidth,bufferHeight);
		g.drawImage(tileBuffer,offsetX ,offsetY ,Graphics.TOP|Graphics.LEFT);
		paintFrame(g);
		paintTopPanel(g);
		paintEdges(g);
	}
	
	public final void release() {
		// Drops images that render and the painters draw; buildTiles and the image fields must be
		// set again before drawing.
		panelImage = null;
		tileBuffer = null;
		edgeImage = null;
		pillarImage = null;
		groundImage = null;		
	}
	
	public final void loadLayout() {		
		// pillarImage and markerImage must be set before this call, and the pillar and marker
		// painters need the arrays it creates.
		pillarWidth = pillarImage.getWidth();
		pillarHeight = pillarImage.getHeight();
		markerWidth = markerImage.getWidth();
		markerHalfHeight = markerImage.getHeight() / 2;
		pillarX = new int[4];
		pillarY = new int[4];		
	 
		pillarX[0] = 173; pillarY[0] = 36;		
		pillarX[1] = 457; pillarY[1] = 36;
		pillarX[2] = 173; pillarY[2] = 780;
		pillarX[3] = 457; pillarY[3] = 780;		
		markerX = new int[2];
		markerY = new int[2];		
		// Marker 0 ends at x 255 and marker 1 starts at 377. With a marker image 16 pixels high,
		// markerHalfHeight is 8, so markerY[0] is 48 - (24-8)/2 = 40 and markerY[1] is 768 + 8 + 8
		// = 784.
		markerX[0] = 255 - markerWidth; markerY[0] = 48 - (24 - markerHalfHeight) / 2;		
		markerX[1] = 377; markerY[1] = 768 + (24 - markerHalfHeight) / 2 + markerHalfHeight;
		// Eight spot positions; paintSprites draws one sprite per entry, and both arrays have the
		// same length.
		spotXs = new int[] {65, 225, 470, 180, 315, 555, 545, 105};
		spotYs = new int[] {73, 328, 138, 228, 588, 728, 428, 423};	 	 
	}


	public final void paintLowerPillars(Graphics g) {	
		for(int i = 0; i < 2; i++){
			// pillarWidth >> 1 halves the width, so the pillar is centred on pillarX. Setting the
			// clip to the pillar's own rectangle replaces any clip left by an earlier draw.
			int pillar_x = pillarX[i] - (pillarWidth >> 1) - cameraX;
			int pillar_y = pillarY[i] - pillarHeight - cameraY;
			
			g.setClip(pillar_x, pillar_y, pillarWidth, pillarHeight); 
			
			g.drawImage(pillarImage, pillar_x, pillar_y, Graphics.TOP|Graphics.LEFT);			
		}
		for (int i = 0; i < 1; i++){
			int marker_x = markerX[0] - cameraX;
			int marker_y = markerY[0] - markerHalfHeight - cameraY;
			
			// The clip is markerHalfHeight tall and sits at the image's top, so only the upper
			// half of markerImage shows for marker 0.
			g.setClip(marker_x, marker_y, markerWidth, markerHalfHeight);			
			g.drawImage(markerImage, marker_x, marker_y, Graphics.TOP|Graphics.LEFT);			
		}		
	}

	public final void paintUpperPillars(Graphics g) {
		// Pillars 2 and 3 and marker 1 sit at world y 780 and 768, at the far end of the field
		// from the ones paintLowerPillars draws.
		for(int i = 2; i < 4; i++){
			int pillar_x = pillarX[i] - (pillarWidth >> 1) - cameraX;
			int pillar_y = pillarY[i] - pillarHeight - cameraY;
			
			g.setClip(pillar_x, pillar_y, pillarWidth, pillarHeight); 
			
			g.drawImage(pillarImage, pillar_x, pillar_y, Graphics.TOP|Graphics.LEFT);			
		}
		for (int i = 1; i < 2; i++){
			int marker_x = markerX[1] - cameraX;
			int marker_y = markerY[1] - markerHalfHeight - cameraY;
			
			g.setClip(marker_x, marker_y, markerWidth, markerHalfHeight);
			
			// The image is drawn half its height above the clip, so only its lower half shows;
			// markerImage therefore holds both marker looks stacked.
			g.drawImage(markerImage, marker_x, marker_y - markerHalfHeight, Graphics.TOP|Graphics.LEFT);
		}	
	}
	
	/**
	 * Sprite i is drawn with frame or animation index i, and the current time drives the
	 * animation. spotXs and spotYs must have the same length, or indexing past the shorter
	 * array throws.
	 */
	public final void paintSprites(Graphics g) {
		for (int i = 0; i < spotXs.length; i++)
			spotSprite.draw(g, i, System.currentTimeMillis(), spotXs[i] - cameraX, spotYs[i] - cameraY, true);				
	}
	
	private void paintFrame(Graphics g){
		 // Lines are given in world coordinates and shifted by the camera. They draw an outer
		 // rectangle from (45,48) to (585,768), two boxes with an arc and a small spot at each
		 // end, a centre line at y 408 with a circle and spot on it, and quarter arcs at the four
		 // corners.
		 g.setClip(0,0,176,208);
     g.setColor(0xd8d8d8);
     g.drawRect(  45 -cameraX, 48 -cameraY,  540, 720);
     g.drawRect( 183 -cameraX, 48 -cameraY, 264, 111);
     g.drawRect( 255 -cameraX, 48 -cameraY, 120,  39);
     g.drawArc ( 255 -cameraX, 60 -cameraY, 120, 120, 223,  96);
     g.fillArc ( 315 -cameraX,120 -cameraY,	 4,	 4,   0, 360);
     g.drawRect( 183 -cameraX,657 -cameraY, 264, 111);
     g.drawRect( 255 -cameraX,729 -cameraY, 120,  39);
     g.drawArc ( 255 -cameraX,636 -cameraY, 120, 120,  40, 100);
     g.fillArc ( 315 -cameraX,696 -cameraY,	 4,	 4,   0, 360);
     g.drawLine(  45 -cameraX,408 -cameraY, 585 -cameraX, 408 -cameraY);
     g.drawArc ( 255 -cameraX,348 -cameraY, 120, 120,	 0, 360);
     g.fillArc ( 313 -cameraX,406 -cameraY,	 4,	 4,   0, 360);
     g.drawArc ( 575 -cameraX,758 -cameraY,	20,	20,  90,  90);
     g.drawArc (  35 -cameraX,758 -cameraY,	20,	20,   0,  90);
     g.drawArc ( 575 -cameraX, 38 -cameraY,	20,	20, 180,  90);
     g.drawArc (	35 -cameraX, 38 -cameraY,	20,	20, 270,  90);	   						  					
	}

	private void paintEdges(Graphics g) {	
		// When the camera is within 24 pixels of the world top, this draws the ground strip, the
		// top image centred at x 315, and two edge images at world y 0; the right edge image sits
		// at y 5.
		if(cameraY < 24){
				for(int i = 0; i < 176; i++)
				{
					// 176 copies 45 pixels apart cover world x 0 to 7920, which is far wider than
					// the field, so the strip spans the whole view.
					int x = 45 * i - cameraX;			
					g.drawImage(groundImage, x, (0 - cameraY) , Graphics.TOP|Graphics.LEFT);				
				}			
				for(int i = 0; i < 1; i++)
				{
					int x = 315;			
					g.drawImage(topImage, (x - cameraX) , ( (0 - cameraY)) , Graphics.TOP|Graphics.HCENTER);				
				}				
				for(int i = 0; i < 1; i++)
				{
					int x = 88;			
					g.drawImage(edgeImage, (x - cameraX) , ( (0 - cameraY)) , Graphics.TOP|Graphics.LEFT);				
				}					
				for(int i = 0; i < 1; i++)
				{
					int x = 528;			
					g.drawImage(edgeImage, (x - cameraX) , ( (5 - cameraY)) , Graphics.TOP|Graphics.LEFT);				
				}				
			}
			else if(cameraY > 584){
				// Near the bottom, the strip rises on screen as the camera moves down. For
				// example, cameraY 600 gives y 16, so the strip is drawn at 192 and its top 16
				// rows show.
				int y = ( cameraY - 584);
				for(int i = 0; i < 176; i++)
				{
					int x = 45 * i - cameraX;			
					g.drawImage(groundImage, x, (208 - y), Graphics.TOP|Graphics.LEFT);				
				}		
			}	
		
		if(blinking){
			blinkTimer--;
			
			if(blinkTimer < 0){
				blinking =  false;			
			}		
		}
	}
		
	public final void nextFrame(){
		// With a cycle length of one, frameIndices[0] is always reset to 0, so every call leaves
		// the array as 0, 0, 1, 2, 3, 4 and restarts the six-render blink.
		frameIndices[0]++;
		frameIndices[0] = frameIndices[0] >= 1 ? (byte) 0 : frameIndices[0];
		for(int i = 0; i < 6; i++){int frame = frameIndices[0] + i;frameIndices[i] = (byte)(frame >= 1 ? frame - 1 : frame);}
		blinking = true;
		blinkTimer = 5;		
	}
	
	public final void paintBottomPanel(Graphics g){
		g.setClip(0,0,176,208);	   	
		// Two copies 84 pixels apart are centred at world x 273 and 357, with their tops at y 767.
		// The clip is reset before each draw because the earlier painters leave small clips
		// behind.
		g.drawImage(panelImage, 273 - cameraX, 767 - cameraY, Graphics.TOP|Graphics.HCENTER);			 
	  g.setClip(0,0,176,208);
	  g.drawImage(panelImage, (273 - cameraX) + 84, 767 - cameraY, Graphics.TOP|Graphics.HCENTER);			
	}
	
	private void paintTopPanel(Graphics g){
	   g.setClip(0,0,176,208);	   	
		 // These copies are anchored by their bottom at world y 48, the field's top edge,
		 // mirroring the copies that paintBottomPanel places below the far edge.
		 g.drawImage(panelImage, 273 - cameraX, 48 - cameraY, Graphics.BOTTOM|Graphics.HCENTER);
	   g.setClip(0,0,176,208);	   	
		 g.drawImage(panelImage, (273 - cameraX) + 84, 48 - cameraY, Graphics.BOTTOM|Graphics.HCENTER);
	 
	}
	
}
