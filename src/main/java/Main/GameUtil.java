package Main;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helpers shared by the screens: images from the jar, wrapped text, random numbers and sleeping.
 */
public final class GameUtil {
	static Random random=new Random();

	/**
	 * A missing or unreadable image stops the caller with the path in the message.
	 */
	static Image loadImage(String path){
		try{return Image.createImage(path);}
		catch(IOException e){throw new RuntimeException("Cannot load "+path+": "+e.getMessage());}
	}

	/**
	 * Breaks text into lines no wider than width, at the separator and at every '\n'. A word wider
	 * than width stands on a line of its own.
	 */
	static Vector wrapText(String text,Font font,int width,String separator){
		Vector lines=new Vector();
		int start=0;
		while(start<text.length()){
			// Each '\n' ends a paragraph. A trailing '\n' adds no empty line, because the loop
			// stops once start reaches the length.
			int end=text.indexOf('\n',start);
			if(end<0)end=text.length();
			String line="";
			for(int from=start;from<end;){
				int cut=text.indexOf(separator,from);
				// A separator past this paragraph's end belongs to a later paragraph, so the word
				// stops at end.
				if(cut<0||cut>end)cut=end;
				String word=text.substring(from,cut);
				// The first word of a line is always kept, which is how a word wider than width
				// gets a line of its own.
				if(line.length()>0&&font.stringWidth(line+separator+word)>width){lines.addElement(line);line=word;}
				else line=line.length()>0?line+separator+word:word;
				from=cut+separator.length();
			}
			lines.addElement(line);
			// Skips the '\n' itself.
			start=end+1;
		}
		return lines;
	}

	static void drawText(String text,int x,int y,int anchor,Graphics g){
		g.drawString(text,x,y,anchor);
	}

	/**
	 * Both ends are included: randomInt(0,4) gives 0, 1, 2, 3 or 4.
	 */
	static int randomInt(int min,int max){
		// max must not be below min, since nextInt needs a positive bound.
		return min+random.nextInt(max-min+1);
	}

	static void sleep(long ms){
		// An interruption only ends the sleep early.
		try{Thread.sleep(ms);}
		catch(InterruptedException e){}
	}
}
