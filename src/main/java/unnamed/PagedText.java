/*
 * Wraps a string into lines that fit a box and draws a scrollable window of them. It uses a bitmap
 * font whose glyph widths and positions in one image are kept in tables indexed by character code,
 * or the device font on the font path. setGlyphs, called by the first constructor, fills those
 * tables and the line height. The second constructor sets the box, border and scroll-bar geometry,
 * and an instance made with it needs setGlyphs before setText. setText splits the text into lines,
 * paintLines draws the background, the scroll bar and the visible lines from scrollIndex, and
 * scrollUp and scrollDown move that index by scrollStep.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedText{
	private Font		 font = Font.getDefaultFont();
	private boolean	useFont;
	private int			textColor;
	private int			areaHeight;
	private int			areaWidth;
	private int			areaX;
	private int			areaY;
	private int			cornerRadius;
	public int			 textTop;
	private int			textLeft;
	private int			borderColor;
	private int			fillColor;
	private int			borderWidth;
	private boolean	 backgroundShown;
	private boolean	scrollBarShown;
	private int			scrollBarX;
	private int			scrollBarY;
	private int			padding;
	private int			scrollBarColumn;

	private int			scrollBarWidth;
	private int			scrollTrackColor;
	private int			scrollThumbColor;
	private int			scrollPosition;
	private int			lineGap;
	private int			fullHeight;
	private int			scrollGap;
	private int			charSpacing;
	private int			lineSpacing;
	/**
	 * Lines break only at these two characters: at a space where the width runs out, or wherever a
	 * '#' appears.
	 */
	private static char  wordSeparator = (char)32;
	private static char  lineBreak = (char) 35;
	private int			lineCount;		
	private int			maxVisibleLines;
	private int			scrollIndex;
	private int			scrollStep;
	private String[]	 lines;
	private byte		 lineHeight;
	private Image		 glyphImage;
	/**
	 * This table is indexed by char code, so a character at or above 1200 throws. Codes never
	 * given to setGlyphs have width 0, which gives an empty clip, so they draw nothing.
	 */
	public byte[]		 glyphWidths = new byte[1200];
	/**
	 * Holds the x of each glyph's left edge within glyphImage.
	 */
	private short[]		glyphOffsets = new short[1200];

	
	public final void toggleBackground(){
			backgroundShown = !backgroundShown;
	}
	
	public PagedText(int[] charCodes, int[] charWidths, byte glyphHeight, Image fontImage){
		setGlyphs(charCodes, charWidths, glyphHeight, fontImage);
	}	

	/**
	 * textColor is never assigned here, so it stays 0. sidePad is the scroll bar's column, and the
	 * bar itself is that less 2 for the padding.
	 */
	public PagedText(int x, int y, int width, int height, int radius, int border, int borderCol, int fill, int sidePad){
		areaX = x;
		areaY = y;
		areaWidth = width;
		areaHeight = height;
		cornerRadius = radius;
		borderWidth = border;
		borderColor = borderCol;
		fillColor = fill;
		textTop = borderWidth; 
		textLeft = borderWidth;
		padding = 1;
		scrollBarColumn = sidePad;
		// For example, a sidePad of 8 with padding 1 gives a 6-pixel bar. Its column starts 8
		// pixels in from the box's right edge, and the bar starts 5 pixels above the box's top.
		scrollBarWidth = scrollBarColumn - (padding << 1);
		scrollBarY = areaY - 5;
		scrollBarX = areaX + areaWidth - scrollBarColumn;
		fullHeight = height;
		scrollTrackColor = 0xdd4400;
		scrollThumbColor = 0x476870;
		backgroundShown = true;
		scrollBarShown = true;		
	}	
	
	public final void setText(String text, int charSpace, int lineSpace, int scrollBy){		
		charSpacing = charSpace;
		lineSpacing = lineSpace;
		scrollStep = scrollBy;
		// Counts only lines of lineHeight plus lineSpacing that fit whole; a 100-pixel area with
		// 10-pixel glyphs and 2-pixel spacing fits 8. lineHeight is 0 until setGlyphs runs.
		maxVisibleLines = areaHeight / (lineHeight + lineSpacing);
		scrollIndex = 0;
		scrollPosition = areaY + scrollBarWidth + (padding << 1);
		// Text wraps within the box width less the scroll-bar column.
		int wrapWidth = areaWidth - scrollBarColumn;
		int currentWidth = 0;
		int startPos = 0;
		int lastSpace = -1;
		lineCount = 0;

		// This first pass only counts lines so the array can be sized, and it must make the same
		// decisions as the second pass, or entries would overflow or stay null. Each character
		// adds its width plus charSpacing, and the width is tested only at a space or '#', so a
		// whole word is measured before it can overflow. For example, with wrapWidth 30 and 6 per
		// character, 'ab cd ef' reaches 36 at the second space. It breaks at the first space and
		// gives 'ab' and 'cd ef', the second exactly 30 wide.
		for(int i = 0; i < text.length(); i++)
		{
			currentWidth += glyphWidths[text.charAt(i)] + charSpacing;
			
			if((text.charAt(i) == wordSeparator) || (text.charAt(i) == lineBreak))
				if(currentWidth >= wrapWidth || text.charAt(i) == lineBreak){
					// A '#' that fits, or a word with no space before it on this line, ends the
					// line here; a '#' right after a space ends it at that space.
					if(lastSpace < startPos || currentWidth < wrapWidth && lastSpace < i - 1)
						lastSpace = i;
					startPos = lastSpace + 1; //Full line, add 1 to skip space char
					// After a wrap the scan restarts at the next line's first character, so the
					// word that overflowed is measured again; a '#' that fits goes on after itself.
					if(currentWidth >= wrapWidth)
						i = lastSpace;
					currentWidth = 0;
					lineCount++;
				}
				else
					lastSpace = i;			
		}
	
		//Partial line	
		if(currentWidth > 0){
			// A final segment wider than wrapWidth is split only once, at its last space, so it
			// yields at most two lines even when its tail is wider still.
			if(currentWidth > wrapWidth && lastSpace >= startPos)		 //Special case: Partial line with too many chars -> 2 new lines
				lineCount = lineCount + 2;
			else
				lineCount++;
		}

		lines = new String[lineCount];
		currentWidth = 0;
		startPos = 0;
		lastSpace = -1;

		// The distance the thumb moves per scroll step. For example, a height of 100, padding 1,
		// scrollBarWidth 4, 10 extra lines and a step of 2 give (100-4-8)/6 = 14. A scrollStep of 0
		// with overflowing text throws here.
		lineGap = (lineCount - maxVisibleLines > 0) ? (areaHeight - (padding << 2) - (scrollBarWidth << 1)) / (((lineCount - maxVisibleLines) / scrollStep + 1)) : 0;			
		// The second pass repeats the scan and now stores each line, leaving out the space or '#'
		// it broke at.
		int lineIndex = 0;

		for(int i = 0; i < text.length(); i++){
			currentWidth += (glyphWidths[text.charAt(i)] + charSpacing);	
	
			if((text.charAt(i) == wordSeparator) || (text.charAt(i) == lineBreak))
				if(currentWidth >= wrapWidth || text.charAt(i) == lineBreak){
					if(lastSpace < startPos || currentWidth < wrapWidth && lastSpace < i - 1)
						lastSpace = i;
					lines[lineIndex] = text.substring(startPos, lastSpace);				
					startPos = lastSpace + 1; //Full line, add 1 to skip space char
					if(currentWidth >= wrapWidth)
						i = lastSpace;
					currentWidth = 0;
					lineIndex++;
				}
				else
					lastSpace = i;			
		}	
	
		if(currentWidth > 0){
			if(currentWidth > wrapWidth && lastSpace >= startPos)		 //Special case: Partial line with too many chars
			{
				// Splits at the final space, matching the two lines counted in the first pass.
				lines[lineCount - 2] = text.substring(startPos, lastSpace);
				lines[lineCount - 1] = text.substring(lastSpace + 1, text.length());
			}
			else
				lines[lineCount - 1] = text.substring(startPos, text.length());		
		}		
	}

	
	public final void setGlyphs(int[] charCodes, int[] charWidths, byte glyphHeight, Image fontImage){
		// Widths are cast to byte, so a width above 127 turns negative. Offsets add up in
		// charCodes order, so that order must match the glyphs' left-to-right order in the image;
		// codes 65 and 66 with widths 5 and 7 get offsets 0 and 5. A repeated code keeps its last
		// width and offset but still adds to the running total.
		glyphImage = fontImage;
		lineHeight = glyphHeight;
		int widthCount = 0;
		
		for(int i = 0; i < charCodes.length; i++)
		{
			glyphWidths[charCodes[i]] = (byte)charWidths[i];
			glyphOffsets[charCodes[i]] = (short)widthCount;
			widthCount = widthCount + glyphWidths[charCodes[i]];			
		}
	}	
	
	private void drawClipped(Graphics g, int x, int y, String str, int charSpace)
	{
		int posX = 0;
		int posY = 0;
		// These are the box's right and bottom limits; a glyph crossing them is trimmed by
		// narrowing its clip.
		int nextX = areaX + areaWidth;
		int nextY = areaY + areaHeight;
		if(!useFont)
		
			for(int i = 0; i < str.length(); i++)
			{
				int charWidth = glyphWidths[str.charAt(i)];
				int charHeight = lineHeight;			
				int cx1 = x + posX;
				int cy1 = y;				
				
				// A glyph that starts left of the box ends the whole string, not just that glyph.
				if(cx1 <	areaX)	
					return;
				if(cx1 + charWidth > nextX)
					charWidth = charWidth - (cx1 + charWidth - nextX);	
				
				if(cy1 < areaY)
				{ 
					// Above the box the clip starts at areaY, but the image is still drawn at y,
					// so the rows that show line up with the rest of the line.
					charHeight = charHeight - (areaY - cy1);
					cy1 = cy1 + (areaY - cy1);				
				}
				else if(cy1 + charHeight > nextY)
					charHeight = charHeight - (cy1 + charHeight - nextY);		
				
				g.setClip(cx1, cy1, charWidth, charHeight);
				// Shifting the strip left by the glyph's offset puts that glyph under the clip.
				g.drawImage(glyphImage, cx1 - glyphOffsets[str.charAt(i)], y, Graphics.TOP|Graphics.LEFT);
				posX = posX + glyphWidths[str.charAt(i)] + charSpace;				
			}
		else
		
			for(int i = 0; i < str.length(); i++)
			{
				// The font path uses the same clipping, with the device font's widths and
				// drawChar.
				int charWidth = font.charWidth(str.charAt(i));
				int charHeight = lineHeight;			
				int cx1 = x + posX;
				int cy1 = y;				
				
				if(cx1 <	areaX)	
					return;
				if(cx1 + charWidth > nextX)
					charWidth = charWidth - (cx1 + charWidth - nextX);	
				
				if(cy1 < areaY)
				{ 
					charHeight = charHeight - (areaY - cy1);
					cy1 = cy1 + (areaY - cy1);				
				}
				else if(cy1 + charHeight > nextY)
					charHeight = charHeight - (cy1 + charHeight - nextY);		
				
				g.setClip(cx1, cy1, charWidth, charHeight);
				g.drawChar(str.charAt(i), cx1, y, Graphics.TOP|Graphics.LEFT);
				posX = posX + font.charWidth(str.charAt(i)) + charSpace;				
			}	
	}		

	/**
	 * This applies no box clipping: each glyph is clipped only to its own cell.
	 */
	public final void drawGlyphs(Graphics g, int x, int y, String str, int charSpace){
		int posX = 0;
		
		for(int i = 0; i < str.length(); i++)
		{
			int charWidth = glyphWidths[str.charAt(i)];
			int charHeight = lineHeight;
			int cy1 = y;
			int cx1 = x + posX;
			
			g.setClip(cx1, cy1, charWidth, charHeight);
			g.drawImage(glyphImage, cx1 - glyphOffsets[str.charAt(i)], y, Graphics.TOP|Graphics.LEFT);
			posX = posX + glyphWidths[str.charAt(i)] + charSpace;
		}
	}
	
	/**
	 * Sums the glyph widths with no spacing, unlike measureWidth and measureWithSpacing.
	 */
	public final int measureGlyphs(String str){		
		int posX = 0;

		for(int i = 0; i < str.length(); i++)
		{
			int charWidth = glyphWidths[str.charAt(i)];
			posX = posX + charWidth;
		}
		
		return posX;		
	}			
	
	public final void drawCentered(Graphics g, int centerX, int y, String str, int charSpace){
		int posX = 0;
		int totalWidth = 0;
		
		// The total includes the spacing after the last glyph, so the text sits half a spacing
		// left of centre. Widths 5 and 7 with spacing 2 give 16, so drawing starts 8 pixels left
		// of centerX.
		for(int i = 0; i < str.length(); i++)
			totalWidth = totalWidth + glyphWidths[str.charAt(i)] + charSpace;
		
		int startX = centerX -(totalWidth / 2);
		
		for(int i = 0; i < str.length(); i++)
		{			
			int charWidth = glyphWidths[str.charAt(i)];
			int charHeight = lineHeight;
			int cy1 = y;
			int cx1 = startX + posX;
			
			g.setClip(cx1, cy1, charWidth, charHeight);
			g.drawImage(glyphImage, cx1 - glyphOffsets[str.charAt(i)], y, Graphics.TOP|Graphics.LEFT);
			posX = posX + glyphWidths[str.charAt(i)] + charSpace;
		}
	}
	
	public final void paintLines(Graphics g){
		paintBackground(g);
		int maxLine = maxVisibleLines;
		int start = 0;
		// When fewer lines exist than fit, only the existing ones are read.
		if(lineCount < maxVisibleLines)
			maxLine = lineCount;
		
		g.setColor(textColor);
		g.setFont(font);
		
		for(int i = 0; i < maxLine; i++)
		{		
			// Each line is centred on its own width within the text column.
			int x = areaX + textLeft + centerOffset(lines[scrollIndex + i]);
			int y = areaY + textTop + i * (lineHeight + lineSpacing);			
			drawClipped(g, x, y, lines[scrollIndex + i], charSpacing);			
		}
	}
	
	public final int measureWidth(String str)
	{
		int posX = 0;
	
		// Uses the charSpacing from the last setText, which is 0 before any call.
		if(!useFont)
			for(int i = 0; i < str.length(); i++)
			{
				int charWidth = glyphWidths[str.charAt(i)] + charSpacing;			
				posX = posX + charWidth;			
			}
		else
			for(int i = 0; i < str.length(); i++)
			{	
				int charWidth = font.charWidth(str.charAt(i)) + charSpacing;			
				posX = posX + charWidth;			
			}			

		return posX;		
	}
	
	public final int measureWithSpacing(String str, int charSpace)
	{
		int posX = 0;
	
		for(int i = 0; i < str.length(); i++)
		{
			int charWidth = glyphWidths[str.charAt(i)] + charSpace;			
			posX = posX + charWidth;			
		}

		return posX;		
	}
		
	private int centerOffset(String str){	
		// For example, a 120-pixel box, an 8-pixel column and a 60-pixel line give (120-8-60)>>1 =
		// 26. When the line is too wide, the shift rounds toward negative.
		return ((areaWidth - scrollBarColumn - measureWidth(str)) >> 1);
	}
	
	public final void scrollUp(){
		// A step of 0 or less leaves the window where it is.
		if(scrollStep <= 0)	return;		
		scrollIndex = scrollIndex - scrollStep;
		scrollPosition = scrollPosition - (lineGap + scrollGap);
				
		if(scrollIndex < 0)
			scrollIndex = 0;				
	}
	
	public final void scrollDown(){
		if(scrollStep <= 0) return;
			
		// The index is clamped to the last full page. With 20 lines, 8 visible and a step of 5,
		// the index goes 0, 5, 10, then 12 rather than 15.
		if(lineCount > maxVisibleLines){		
			scrollIndex = scrollIndex + scrollStep;
			scrollPosition = scrollPosition + lineGap + scrollGap;	
					
			if(lineCount - (scrollIndex + maxVisibleLines) <= 0)
				scrollIndex = lineCount - maxVisibleLines;		
		}	
	}
	
	private void paintBackground(Graphics g){
		
		if(!backgroundShown)
		{
			paintScrollBar(g);		
			return;
		}
		// The border colour fills the whole rounded box and the fill colour an inset copy, leaving
		// a ring borderWidth wide.
		g.setClip(areaX, areaY, areaWidth, areaHeight);
		g.setColor(borderColor);
		g.fillRoundRect(areaX, areaY, areaWidth, areaHeight, cornerRadius, cornerRadius);	 
		g.setColor(fillColor);
		g.fillRoundRect(areaX + borderWidth, areaY + borderWidth, areaWidth - (borderWidth << 1), areaHeight - (borderWidth << 1), cornerRadius, cornerRadius);
		paintScrollBar(g);
	}
	
	private void paintScrollBar(Graphics g){
		if(!scrollBarShown) return;		
		if(lineCount <= maxVisibleLines) return;
		
		// scrollCoeff is the height of one thumb position in hundredths of a pixel, which keeps
		// the fractions. For example, fullHeight 100 with 12 hidden lines gives 10000/13 = 769: a
		// 99-pixel track, a 7-pixel thumb, and at index 5 a thumb 38 pixels down.
		int scrollCoeff = fullHeight * 100 / (lineCount - maxVisibleLines + 1);		
		g.setColor(scrollTrackColor);
		// The clip is widened to the full 176 by 208 area because the bar starts above the box.
		g.setClip(0, 0, 176, 208);
		g.fillRect(scrollBarX + padding, scrollBarY, scrollBarWidth, (scrollCoeff * (lineCount - maxVisibleLines) + scrollCoeff) / 100);		
		g.setColor(scrollThumbColor);
		
		if(scrollIndex <= 0)
			g.fillRect(scrollBarX + padding, scrollBarY, scrollBarWidth, (scrollCoeff / 100));
		else if(scrollIndex == (lineCount - maxVisibleLines))
			g.fillRect(scrollBarX + padding, scrollBarY +  (scrollCoeff * (lineCount - maxVisibleLines)) / 100, scrollBarWidth, (scrollCoeff / 100));		
		else
			g.fillRect(scrollBarX + padding, scrollBarY +  (scrollIndex * scrollCoeff) / 100, scrollBarWidth, (scrollCoeff / 100));			
	}	
}
