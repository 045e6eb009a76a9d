package Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Draws and drives the menu while the game is in state 0. nextScene picks the scene: 21 asks for
 * sound at start, 7 is the main menu, 2 sets the sound level, 4 shows the rules of one play mode
 * and 5 shows the records, which are kept in RMS.
 */
public final class MenuScene {
	private static GameScreen game;
	private Image backImage;
	private int w=Screen.width,h=Screen.height;

	int nextScene;
	/** The play mode started after loading: -1 stage mode, 0 timer mode, 1 points mode. */
	int choice;
	/** The play mode the help shows: 0, 1 and 2 for states 1, 3 and 2. */
	int mode;
	boolean paused;
	/** The sound level is loaded steps out of total. */
	int total=5;
	/**
	 * Starts at 5 of 5, full volume, until the first scene sets it.
	 */
	int loaded=5;

	private int selected;
	int scroll;
	private int dragY;

	/** The first three rows are the play modes in the order of mode. */
	private final String[] rows={"Stage mode","Timer mode","Points mode","Sound","Help","Records"};
	private final String[] rules={
		"Steer the ball with the arrow keys, or hold a finger on the screen to pull it there. "
		+"Keep the health bar between empty and full: it rises by one every 3 seconds, "
		+"a virus that drifts across takes one away, a virus that chases you gives one, "
		+"another kind gives two while health is high and takes two while it is low, "
		+"one kind throws you to a random place and one swaps your steering and dragging.\n"
		+"The counter shows time in steps of 3 seconds. The stage rises at 30, 70 and 120 "
		+"and you win at 180. A stage you have reached can be chosen again. "
		+"The game ends when health runs out or overflows.",
		"Catch the virus that stands still to raise the timer by one. "
		+"Any other virus that touches the ball or its trails is a miss; you have 5, "
		+"and after a miss you are safe for 2 seconds. Each time the timer reaches a multiple "
		+"of 20 one virus flashes for 3 seconds: catching it gives a miss back. "
		+"On every multiple of 9 two more viruses wait until one is touched: one keeps misses "
		+"away for 4 seconds, the other costs two. As the timer rises the ball changes and grows "
		+"trails. The game ends when no misses are left.",
		"A new virus wakes every second and goes back to sleep when it touches the ball. "
		+"A drifting virus gives 20 points and takes one health, a chasing virus gives 20 points "
		+"and one health, and rarer kinds give 50 points and two health while health is high or "
		+"take two while it is low, give 50 points and swap your steering and dragging, "
		+"or throw you to a random place. The game ends when health runs out or overflows."};

	/**
	 * Reads the saved records back into the game, so they and the stage unlocking survive a
	 * restart.
	 */
	MenuScene(GameScreen game){
		MenuScene.game=game;
		backImage=GameUtil.loadImage("/menuback.png");
		try{
			// Opening with true creates the store on the first run. An empty store then leaves the
			// fields as they are.
			RecordStore store=RecordStore.openRecordStore("records",true);
			if(store.getNumRecords()>0){
				// RMS numbers records from 1, so record 1 is the one save added first.
				DataInputStream in=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				game.bestTime=in.readInt();
				game.timesNotReallyLegitAchieved=in.readInt();
				game.bestStage2=in.readInt();
				game.bestStage3=in.readInt();
			}
			store.closeRecordStore();
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * All three write the same single record.
	 */
	static void saveBestTime(){save();}

	static void saveBestScore2(){save();}

	static void saveBestScore3(){save();}

	/**
	 * Writes all records as one, in the order the constructor reads them.
	 */
	private static void save(){
		try{
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(bytes);
			out.writeInt(game.bestTime);
			out.writeInt(game.timesNotReallyLegitAchieved);
			out.writeInt(game.bestStage2);
			out.writeInt(game.bestStage3);
			byte[] data=bytes.toByteArray();
			RecordStore store=RecordStore.openRecordStore("records",true);
			// The first save adds record 1 and later ones overwrite it, so the store never holds
			// more than one record.
			if(store.getNumRecords()>0)store.setRecord(1,data,0,data.length);
			else store.addRecord(data,0,data.length);
			store.closeRecordStore();
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * -1/-2 or 50/56 are up and down, -3/-4 left and right, -5 or 53 select, -6 the left soft key
	 * and -7 the right soft key, which is back.
	 */
	void handleKey(int keyCode){
		// The left soft key selects too, so its "Select" and "Yes" labels act like the select key.
		boolean select=keyCode==-5||keyCode==53||keyCode==-6;
		switch(nextScene){
		case 21:
			// Yes gives full volume and No silence. Either way the main menu follows.
			if(select||keyCode==-7){loaded=select?total:0;nextScene=7;}
			break;
		case 7:
			// Adding length-1 instead of subtracting keeps the index from going negative: up from
			// row 0 gives row 5.
			if(keyCode==-1||keyCode==50)selected=(selected+rows.length-1)%rows.length;
			if(keyCode==-2||keyCode==56)selected=(selected+1)%rows.length;
			if(!select)break;
			// The first three rows map mode 0, 1, 2 to choice -1, 0, 1, and state 12 takes over
			// from the menu.
			if(selected<3){mode=selected;choice=mode-1;game.state=12;}
			else nextScene=new int[]{2,4,5}[selected-3];
			break;
		case 2:
			// Each step is 100/total percent. With total 5, level 2 plays at 40.
			if(keyCode==-3&&loaded>0)loaded--;
			if(keyCode==-4&&loaded<total)loaded++;
			// Play's music goes on under the pause menu, so the new level is heard at once.
			if(paused&&(keyCode==-3||keyCode==-4))GameScreen.music.play(100*loaded/total);
			//falls through: every scene below goes back with -7
		case 4:
			// The scene test is needed because scene 2 falls through here. Left adds 2, which is
			// one back modulo 3: from mode 0, left gives 2.
			if(nextScene==4&&(keyCode==-3||keyCode==-4))mode=(mode+(keyCode==-3?2:1))%3;
		case 5:
			if(keyCode!=-7)break;
			// Scroll is reset so the help opens at the top next time.
			scroll=0;
			// From the pause menu, back returns to state 5 instead of the main menu.
			if(paused)game.state=5;
			else nextScene=7;
		}
	}

	/**
	 * Scrolls the help text while up or down is held.
	 */
	void updateKeys(int keyStates){
		if(nextScene!=4)return;
		// Scroll is clamped only when the help is drawn, so for a moment it may run past either
		// end.
		if((keyStates&GameCanvas.UP_PRESSED)!=0)scroll-=Style.gap;
		if((keyStates&GameCanvas.DOWN_PRESSED)!=0)scroll+=Style.gap;
	}

	/**
	 * A tap on a soft-key label acts as that key, a tap on a main menu row selects it and a tap on
	 * the sound scene turns the level down on the left half and up on the right half.
	 */
	void pressAt(int x,int y){
		dragY=y;
		int rowHeight=rowHeight();
		// The bottom row belongs to the soft-key labels: the left third acts as -6, the right
		// third as -7, and the middle does nothing.
		if(y>h-rowHeight){
			if(x<w/3)handleKey(-6);
			if(x>w-w/3)handleKey(-7);
		}
		else if(nextScene==7&&y>=h/4&&y<h/4+rows.length*rowHeight){selected=(y-h/4)/rowHeight;handleKey(-5);}
		else if(nextScene==2)handleKey(x<w/2?-3:-4);
	}

	void dragTo(int y){
		// Moving the finger up scrolls down: a drag from 500 to 80 adds 420.
		scroll+=dragY-y;
		dragY=y;
	}

	private int rowHeight(){
		return Style.font.getHeight()+2*Style.padding;
	}

	void drawBack(Graphics g){
		g.setClip(0,0,w,h);
		g.drawImage(backImage,0,0,0);
	}

	void drawContent(Graphics g){
		g.setFont(Style.font);
		g.setColor(255,255,255);
		int rowHeight=rowHeight();
		switch(nextScene){
		case 21:
			GameUtil.drawText("Sound on?",w/2,h/2,Graphics.BASELINE|Graphics.HCENTER,g);
			break;
		case 7:
			for(int i=0;i<rows.length;i++){
				int y=h/4+i*rowHeight;
				if(i==selected){
					g.setColor(200,120,0);
					g.fillRect(Style.padding,y,w-2*Style.padding,rowHeight);
					g.setColor(255,255,255);
				}
				GameUtil.drawText(rows[i],w/2,y+Style.padding,Graphics.TOP|Graphics.HCENTER,g);
			}
			break;
		case 2:
			GameUtil.drawText("Sound",w/2,Style.textY,Graphics.TOP|Graphics.HCENTER,g);
			// Each box is one gap narrower than the step, which leaves a gap between boxes. The
			// row is centred.
			int step=Style.iconGap*3;
			for(int i=0;i<total;i++){
				int x=(w-total*step)/2+i*step;
				if(i<loaded)g.fillRect(x,h/2,step-Style.iconGap,step-Style.iconGap);
				else g.drawRect(x,h/2,step-Style.iconGap,step-Style.iconGap);
			}
			break;
		case 4:
			GameUtil.drawText(rows[mode],w/2,Style.textY,Graphics.TOP|Graphics.HCENTER,g);
			Vector lines=GameUtil.wrapText(rules[mode],Style.font,w-2*Style.padding," ");
			int top=Style.textY+2*Style.lineHeight;
			int bottom=h-rowHeight;
			// Keeps scroll between 0 and the text height minus the view height. When the text
			// fits, the upper bound is negative and scroll stays 0.
			scroll=Math.max(0,Math.min(scroll,lines.size()*Style.lineHeight-(bottom-top)));
			// The clip keeps scrolled lines off the title and the soft-key row. It is reset for
			// later drawing.
			g.setClip(0,top,w,bottom-top);
			for(int i=0;i<lines.size();i++){
				GameUtil.drawText((String)lines.elementAt(i),Style.padding,top+i*Style.lineHeight-scroll,Graphics.TOP|Graphics.LEFT,g);
			}
			g.setClip(0,0,w,h);
			break;
		case 5:
			GameUtil.drawText("Records",w/2,Style.textY,Graphics.TOP|Graphics.HCENTER,g);
			// timesNotReallyLegitAchieved is saved but not listed here.
			String[] records={"Best time: "+game.bestTime,"Best points: "+game.bestStage2,"Best timer: "+game.bestStage3};
			for(int i=0;i<records.length;i++){
				GameUtil.drawText(records[i],w/2,h/4+i*rowHeight,Graphics.TOP|Graphics.HCENTER,g);
			}
			break;
		}
	}

	/**
	 * Labels of the soft keys: the left one selects, the right one goes back.
	 */
	void drawOverlay(Graphics g){
		g.setClip(0,0,w,h);
		g.setColor(255,255,255);
		// The left label shows only where the left key selects. The right label shows everywhere
		// but the main menu, where -7 does nothing.
		if(nextScene==21||nextScene==7)GameUtil.drawText(nextScene==21?"Yes":"Select",Style.padding,h-Style.padding,Graphics.BOTTOM|Graphics.LEFT,g);
		if(nextScene!=7)GameUtil.drawText(nextScene==21?"No":"Back",w-Style.padding,h-Style.padding,Graphics.BOTTOM|Graphics.RIGHT,g);
	}
}
