/*
 * Runs a game canvas whose own thread loops without end: each pass reads input, advances the rules
 * of the current mode, draws it, flushes and sleeps about 30 ms. The integer state picks the mode:
 * 0 hands input and drawing to a MenuScene, 12 loads images in batches, 10 is stage selection, 1,
 * 2 and 3 are three play modes and 5 is a pause menu. Key and pointer callbacks feed handleKey,
 * and pointer taps on soft-key and menu areas become the same codes the keys send. Play data lives
 * in the shared VirusSprites board, where slot 0 is the player ball, later slots are viruses and
 * two layer positions scroll and wrap with the player. Elapsed time counts from start and sets the
 * level, which chooses how many viruses are active and how wide the health range is.
 */
package Main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;

public final class GameScreen extends GameCanvas implements Runnable{
	/**
	 * The constructor loads loadingImage, loadingWordImage and menuBackImage; every other image
	 * here stays null until the loading state reaches its batches, so the play, pause and stage
	 * screens can only be drawn after loading has run.
	 */
	private Image backgroundImage;
	private Image healthImage;
	private Image healthFaceImage;
	private Image gameOverImage;
	private Image stageBackImage;
	private Image stageCellImage;
	private Image stageLightImage;
	/**
	 * Each soft-key image is a strip of three frames stacked vertically; drawSoftKeys and
	 * pointerPressed both take a third of softLeftImage's height as one key height.
	 */
	private Image softRightImage,softLeftImage;
	private Image dayImage;
	private Image loadingWordImage;
	private Image loadingImage;
	private Image menuBackImage;
	private Image menuWordImage;
	private Image steImage;
	private Image gameNumImage;
	private Image dialogImage;
	private Image dialogWordImage;
	private Image dialogWord1Image;
	private Image viewImage;
	
	/**
	 * Copied once from Screen when the object is built, so a later change to Screen.width or
	 * Screen.height is not seen here.
	 */
	private int w=Screen.width,h=Screen.height;

	private VirusSprites board;
	
	private int level;
	/**
	 * hideMidButton and hideTopButton choose which frame of softLeftImage drawSoftKeys shows for
	 * the pause key as it slides up from the bottom edge.
	 */
	private boolean hideMidButton;
	
	/**
	 * Set on release and cleared on press; while it is true, run keeps drifting the two layer
	 * positions by the player's last speed.
	 */
	boolean pointerUp=false;
	/**
	 * True from a pause-key press until 3 seconds after stale; while true, slideY grows toward
	 * slideH.
	 */
	private boolean likePressed=false;
	
	private boolean showHud=false;
	private boolean hideTopButton;
	boolean dragging;
	/**
	 * Set together with gameOver when state 1 reaches 180 time units; it swaps the game-over
	 * picture for the end dialog and changes what the soft keys do.
	 */
	boolean endBonus;
	
	boolean flashing=false;
	private long flashingStart=0;
	/**
	 * Compared in state 3 against the clock: board.finished clears 2 s after blinkStartTime and
	 * board.hitFlag clears 4 s after hitStart.
	 */
	long blinkStartTime=0;
	long hitStart=0;
	
	/**
	 * slideY is how far the pause key has risen above the bottom edge, from 0 up to slideH, which
	 * is one key height; infoW is the resting HUD position, one third of dayImage's height above
	 * the top edge.
	 */
	private int slideY,slideH;
	private int infoY,infoW;

	/**
	 * 0 menu, 1 to 3 play modes, 4 menu pointer handling, 5 pause, 10 stage selection, 12 loading.
	 */
	int state;
	/**
	 * The play mode to return to when the pause menu resumes or restarts.
	 */
	private int oldState=0;
	
	static MusicPlayer music;

	//level selection menu parameters
	private int selectedLevel;
	/**
	 * maxLevel is derived from bestTime when loading ends; selectedLevel never goes above it
	 * through keys, and levelSelector is the pause-menu row from -1 to 2.
	 */
	private int maxLevel=0;
	private int levelSelector;

	/**
	 * start is the play start time, moved back by the stage offsets and forward by time spent
	 * paused; stale is the last pause-key press, timekeeper the last showHud call and paused the
	 * moment the pause began.
	 */
	private long start;
	private long stale;
	private long timekeeper;
	/**
	 * Loading progress, raised by 3 each frame in state 12 and reset to 0 when play or stage
	 * selection begins.
	 */
	private int delay=0;
	/**
	 * Elapsed play time in whole units: 3 seconds each in states 1 and 3, 1 second in state 2.
	 */
	private long time=0;
	private long paused=0;
	
	int bestTime=0;
	/**
	 * Counts how many times state 1 reached 180 units; below 4, each such finish resets bestTime
	 * to 0 instead of storing 180.
	 */
	int timesNotReallyLegitAchieved=0;
	int bestStage3=0;
	private boolean gameOver;
    
	/**
	 * The time unit at which the last tick event fired: a score step in states 1 and 3, a spawn in
	 * state 2.
	 */
	private int timeLastEvent;
	static int scrollSpeed;
	/**
	 * Pixels the ball steps toward a touch each frame when not dragging; scrollSpeed is the
	 * per-frame step for direction keys.
	 */
	int towardsDown;
	private static MenuScene menu;
	int  bestStage2=0;
	
	/**
	 * Row level gives the kind passed for slot i as element i-1; each row's length equals
	 * virusCount[level], so the state 1 loop stays inside the row.
	 */
	final int[][] stageSpriteStates={
	{0,0,1,1},
	{0,0,1,1,1,4,3},
	{0,0,0,1,1,1,4,4,2,3},
	{0,0,0,1,1,1,1,1,4,4,2,3,3}
    };
	/**
	 * State 3 also uses slot virusCount[level]+1 as a still bonus slot.
	 */
	final int[] virusCount={4,7,10,13};//total the VirusSprites to draw in a stage

	private String orientationWarning="This game doesn't support horizontal screen mode, please change to vertical screen mode.\n";
	private int highestSlot;
	/**
	 * -100 marks no active touch; run only steers the ball while both are non-negative.
	 */
	private int pX=-100;
	private int pY=-100;
	/**
	 * The ball position and the finger position captured at a press while dragging; the ball is
	 * later placed relative to these anchors.
	 */
	private int touchSpriteX;
	private int touchSpriteY;
	private int touchTouchX;
	private int touchTouchY;
	/**
	 * Timer value of the last flash start, so one multiple of 20 starts only one flash.
	 */
	private int lastFlashTimer=0;
	
	
	/**
	 * Loads only the loading-screen images plus the menu, music and board, sets the menu's next
	 * scene to 21 and starts the frame thread last, so every field run reads is set first.
	 * super(false) tells GameCanvas to keep delivering key events to keyPressed.
	 */
	GameScreen(boolean suppressKeyEvents) {
		
		super(false);
		
		String[] badgeMessages={"Congrats!You have attained the SB1 Yellow Sphere Senior Badge!",
				"Congrats!You have attained the SB1 Blue Nebula Master Badge!",
				"Congrats!You have attained the SB1 Red Fiery Double Master Badge!",
				"You are now,SB1 Conquest Grand Master!There is no greater honour, mighty one.The whole world bows before you."};
		
		setFullScreenMode(true);
		loadingImage=GameUtil.loadImage("/loading.png");
		loadingWordImage=GameUtil.loadImage("/loadingword.png");
		menuBackImage=GameUtil.loadImage("/menuback.png");
        menu=new MenuScene(this);
        
        music=new MusicPlayer("/spotmusic.mid");
        
		board= new VirusSprites(this);
		
		state=0;
		
		menu.nextScene=21;
				
		new Thread(this).start();
	}
	
	/**
	 * Draws the left and right soft keys as a frame of their strips, chosen by state and the
	 * game-over, bonus and slide flags; the clip keeps one frame visible out of the three.
	 */
	private void drawSoftKeys(final Graphics g) {
		switch(state){
		case 1:case 2: case 3:case 5: case 10:
			int keyWidth=softLeftImage.getWidth();
			int keyHeight=softLeftImage.getHeight()/3;
			g.setClip(0,h-keyHeight,keyWidth,keyHeight);
			if(
			(state==10 && selectedLevel!=4)||state==5){
			g.drawImage(softLeftImage,0,h-keyHeight,0);}
			if(state!=1 && state!=2 && state!=3)break;
			// The pause key rises with slideY: frame 2 while hideTopButton is set, frame 1 while
			// hideMidButton is set, both clipped to one key height at h-slideY.
			int	pauseKeyY=h-slideY;
			if(hideTopButton){
				g.setClip(0,pauseKeyY,keyWidth,keyHeight);
				g.drawImage(softLeftImage,0,pauseKeyY-2*keyHeight,0);}
			if(hideMidButton){
				g.setClip(0,pauseKeyY,keyWidth,keyHeight);
				g.drawImage(softLeftImage,0,pauseKeyY-keyHeight,0);}
			if(gameOver||endBonus){
				g.setClip(0,h-keyHeight,keyWidth,keyHeight);
				g.drawImage(softLeftImage,0,h-keyHeight,0);}
			break;
		}
		switch(state){
		case 1:case 2: case 3:
			int keyWidth=softLeftImage.getWidth();
			int keyHeight=softLeftImage.getHeight()/3;
			int keyY=h-keyHeight;
			int keyX=w-keyWidth;
			g.setClip(keyX,keyY,keyWidth,keyHeight);
			// After a normal game over the right key shows frame 0; after the end bonus, and in
			// pause and stage selection, it shows frame 1.
			if(gameOver&&!endBonus)g.drawImage(softRightImage,keyX,keyY,0);
			if(endBonus)g.drawImage(softRightImage,keyX,keyY-keyHeight,0);break;
		case 5:case 10:keyHeight=softLeftImage.getHeight()/3;
		keyY=h-keyHeight;
		keyWidth=softLeftImage.getWidth();
		keyX=w-keyWidth;
		g.setClip(keyX,keyY,keyWidth,keyHeight);
		g.drawImage(softRightImage,keyX,keyY-keyHeight,0);
	}
		}

	/**
	 * Puts the board and the timing and button flags in their starting state and restarts the
	 * music; callers that start a later stage shift start, timeLastEvent and score right after
	 * this call.
	 */
	private void resetGame()
	{
		level=0;
		
		start=System.currentTimeMillis();
		
		// State 2 starts at level 2 and begins highestSlot at 8, the highest slot its draw loop
		// visits at first.
		if(state==2){highestSlot=8;level=2;}
	
		int virusType=level;
		board.spriteSize=board.ballImage.getWidth()/5;
		board.imageWidth=board.virus1Image.getWidth();
		  for(int i=1;i<40;i++)
		{
			//park every virus just off the screen
			board.xPos[i]= -1-board.spriteSize;
			board.yPos[i]= -1-board.spriteSize;
			board.xSpeed[i]=0;
			board.ySpeed[i]=0;
			board.spriteState[i]=0;
			board.lifetime[i]=0;
			// Slots 1 to 3 start as kind 0, slots 4 to 6 as kind 1, and slots 7 to 39 as -1, which
			// the state 2 spawner treats as asleep.
			if(i<=3){board.alive[i]=0;}
			if(i<=6 && i>3){board.alive[i]=1;}
			if(i>6){board.alive[i]=-1;}}
		
	    //the 0th is player ball, place it in the center of the screen
		board.xPos[0]= board.screenWidth/2;
		board.yPos[0]= board.screenHeight/2;
		//make it stationary for now
		board.xSpeed[0]=0;
		board.ySpeed[0]=0;
		board.spriteState[0]=0;
		board.speed=2;
		// The start score sits in the middle of the health range: 4 of 0 to 8 at level 0, and 6 of
		// 0 to 12 at level 2 in state 2.
		board.score=virusType+4;
		board.timer=0;
		board.points=0;
		board.frameIndex=0;
		board.finished=false;
		board.hitFlag=false;
		board.animFrame=0;
		board.missCount=5;
		// -1000 marks the two layer positions as inactive; every movement step below only shifts
		// xxPos or yyPos while it is above -1000.
		board.x[0]=-1000;
		board.x[1]=-1000;
		board.y[0]=-1000;
		board.y[1]=-1000;
		board.xxPos[0]=-1000;
		board.xxPos[1]=-1000;
		board.yyPos[0]=-1000;
		board.yyPos[1]=-1000;
		// -1 makes the 3 s pause-key check and the 1 s HUD check treat the last event as long
		// past.
		stale=-1;
		timekeeper=-1;
		timeLastEvent=0;
		scrollSpeed=9;
		towardsDown=6;
		
		hideMidButton=false;
		hideTopButton=true;
		dragging=false;
		gameOver=false;
		endBonus=false;
		levelSelector=0;
		music.restart();
		// Multiplying before dividing keeps the percentage from rounding to 0, e.g. 3 of 4 gives
		// 75 rather than 0.
		music.play(100*menu.loaded/menu.total);
	}

	/**
	 * The menu gets its own key handling; play, pause and stage selection share handleKey, and
	 * other states ignore keys.
	 */
	protected final void keyPressed(final int keyCode) {
		
		switch (state){
			case 0: menu.handleKey(keyCode);break;
			case 5: case 10:
			case 1: case 2: case 3:handleKey(keyCode);break;}
	}

	protected final void keyReleased(final int n) {
		
	}

/**
 * Only the vertical drag matters to the menu; in play the latest finger position becomes the
 * steering target for run.
 */
protected final void pointerDragged(int p1,int p2){
	switch(state){
	case 0:case 4:menu.dragTo(p2);break;
	case 1:case 2:case 3:pX=p1;pY=p2;break;
	}
}
/**
 * Clearing pX and pY stops run from steering the ball after the finger lifts.
 */
protected final void pointerReleased(final int x, final int y){
	switch(state){
	case 1:case 2: case 3:
	pointerUp=true;break;
	}
	pX=-100;
	pY=-100;
	}

/**
 * Maps taps to the codes handleKey takes: -6 for the left soft key, -7 for the right, -5 for a
 * confirm on the highlighted row or a stage cell.
 */
protected final void pointerPressed(final int x, final int y) {

	switch (state) {
	case 0:case 4:
		menu.pressAt(x,y);
		return;

	case 1:case 2:case 3:
	{
		pX=x;
		pY=y;
		pointerUp=false;
		int keyWidth=softLeftImage.getWidth();
		int keyHeight=softLeftImage.getHeight()/3;
		int keyY=h-keyHeight;
		if(!gameOver){
		// A tap on the bottom-left key area acts as the pause key while the game runs.
		if(x<keyWidth && x>0 && y<h && y>keyY){
			handleKey(-6);
		}
		// Captures ball and finger anchors so later drag positions are measured from this press.
		if(dragging)
		{
			touchTouchX=x;
			touchTouchY=y;
			touchSpriteX=board.xPos[0];
			touchSpriteY=board.yPos[0];
		}
		}
		if(gameOver){
			if(x<keyWidth&& x>0 && y>keyY && y<h)
			{
			handleKey(-6);}
			if( x<w &&x>w-keyWidth && y>keyY &&keyY <h)
			{
			handleKey(-7);return;}}
		break;
	}
	
	case 5:
	{
	int keyWidth=softLeftImage.getWidth();
	int keyHeight=softLeftImage.getHeight()/3;
	// In pause and stage selection the key hit area is one and a half key heights tall, taller
	// than the key drawn.
	int keyTop=h-keyHeight*3/2;
	if(x<keyWidth && x>0 && y>keyTop && y<h)
	{handleKey(-6);
		}
	else if( x<w &&x>w-keyWidth && y>keyTop &&keyTop <h)
	{handleKey(-7);
		
	}
	// A tap on the highlight bar, placed by the same formula as selectedRowOffset, confirms that
	// row; taps on other rows only move the highlight.
	int sw=steImage.getWidth();int sh=steImage.getHeight();
	int xOffset=(w-sw)/2;
	int yOffset=h/3+levelSelector*menuWordImage.getHeight()/4+Style.menuOffset;
	if(x>xOffset&& x<xOffset+sw && y>yOffset &&y < yOffset+sh){handleKey(-5);return;}
	//rows of the pause menu, measured from the second one
	int rowY=h/3+menuWordImage.getHeight()/4+Style.menuOffset;
	if(x>xOffset&& x<xOffset+sw && y>rowY-menuWordImage.getHeight()/4 &&y < rowY+sh-menuWordImage.getHeight()/4){levelSelector=0;return;}
	if(x>xOffset&& x<xOffset+sw && y>rowY &&y < rowY+sh){levelSelector=1;return;}
	if(x>xOffset&& x<xOffset+sw && y>rowY+menuWordImage.getHeight()/4 &&y < rowY+sh+menuWordImage.getHeight()/4){levelSelector=2;return;}
	if(x>xOffset&& x<xOffset+sw && y>rowY-2*menuWordImage.getHeight()/4 &&y < rowY+sh-2*menuWordImage.getHeight()/4){levelSelector=-1;}
	break;
	}
	case 10:
	{
	int keyWidth=softLeftImage.getWidth();
	int keyHeight=softLeftImage.getHeight()/3;
	int keyTop=h-keyHeight*3/2;
	if(x<keyWidth && x>0 && y>keyTop && y<h)
	{handleKey(-6);return;
		}
	if( x<w &&x>w-keyWidth && y>keyTop &&keyTop <h)
	{handleKey(-7);return;
		
	}

	// Stage cells are hit-tested in turn: bottom left for stage 0, centre for 1, upper left for 2
	// and top centre for 3; a tap on a cell above maxLevel selects nothing and stops the search.
	int cellWidth=stageCellImage.getWidth();
	int cellHeight=stageCellImage.getHeight()/3;
	int cellY=h-cellHeight;
	if(x>0&& x<cellWidth && y>cellY &&y<cellY+cellHeight)
	{
		if(maxLevel>=0)
		{
			selectedLevel=0;
		handleKey(-5);
		return;
		}
		break;
	}
	int xOffset=w/2;
	cellY=(h<<1)/4-5;
	if(x>xOffset&& x<xOffset+cellWidth && y>cellY &&y<cellY+cellHeight){
		if(maxLevel>=1)
		{
			selectedLevel=1;
		handleKey(-5);return;}
		break;
	}
	cellY=h/4+5;
	if(x>-7 && x<cellWidth-7 && y>cellY &&y<cellY+cellHeight){
		if(maxLevel>=2)
		{
			selectedLevel=2;
		handleKey(-5);return;}
		break;
	}
	xOffset=w/2-5;
	if(x>xOffset&& x<xOffset+cellWidth && y>9 &&y<cellHeight+9 && maxLevel>=3){
			selectedLevel=3;
		handleKey(-5);return;
	}
	break;
	}
	}

}

/**
 * Acts on a key code for the current state; touch input reaches here with the codes pointerPressed
 * chooses. 50, 53 and 56 are the standard keypad codes for 2, 5 and 8.
 */
private void handleKey(final int keyCode) {
	
	switch(state)
	{
	case 1:case 2:case 3:
		if(!gameOver){
			// The first press starts the pause key sliding up for 3 s; a press while slideY
			// already equals slideH enters the pause menu and records when, so resuming can remove
			// the paused span.
			if(keyCode==-6){
				likePressed=true;
				stale=System.currentTimeMillis();
				hideMidButton=true;
				hideTopButton=false;
				//pause once the button has slid fully into view
				if(slideY==slideH && hideMidButton){oldState=state;state=5;paused=System.currentTimeMillis();menu.paused=true;
				hideTopButton=true;hideMidButton=false;}
			}
			return;
		}
		if(gameOver && keyCode==-7 && !endBonus)
		{
			// The stage offsets move start back so time lands just past a level threshold: 90+3 s
			// over 3 s units gives 31 for stage 1, 213 s gives 71 and 363 s gives 121, the first
			// units of levels 1, 2 and 3.
			if(state==1){resetGame();if(selectedLevel==1){start=start-1000*90-1000*3;timeLastEvent=31;board.score=5;}
			else if (selectedLevel==2){start=start-1000*210-1000*3;timeLastEvent=71;board.score=7;}
			else if (selectedLevel==3){start=start-1000*360-1000*3;timeLastEvent=121;board.score=8;}}
			else resetGame();
			// Showing the pause key fully lets the next pause-key press pause at once.
			slideY=slideH;
			return;
		}
		// After a normal game over the left or confirm key returns to menu scene 7.
		if(gameOver && (keyCode==-6||keyCode==-5) && !endBonus){
			music.play(0);state=0;menu.nextScene=7;return;}
		// On the end dialog, the right key leads to menu scene 7 and the left, confirm or 5 key to
		// scene 5; both clear the end flags.
		if(state==1 && endBonus){
			switch(keyCode){
			case -7:music.play(0);state=0;menu.nextScene=7;gameOver=false;endBonus=false;break;
			case -6:case -5:case 53:music.play(0);state=0;menu.nextScene=5;gameOver=false;endBonus=false;break;
			}
		}
		break;
		
	case 5:
		switch(keyCode){
		case -7:
			// Adding the paused span to start keeps elapsed time from counting the pause.
			state=oldState;menu.paused=false;start+=System.currentTimeMillis()-paused;
			break;
		case -6:
		case -5:
		case 53:
		// The pause rows: -1 restarts the mode, 0 saves any new best for the paused mode and
		// returns to menu scene 7, 1 opens scene 2 and 2 opens scene 4 with menu.mode set from the
		// paused mode.
		switch(levelSelector){
		case -1:
			state=oldState;
			if(state==1)
			{
				menu.paused=false;hideTopButton=true;resetGame();if(selectedLevel==1){start=start-1000*90-1000*3;timeLastEvent=31;board.score=5;}
				else if (selectedLevel==2){start=start-1000*210-1000*3;timeLastEvent=71;board.score=7;}
				else if (selectedLevel==3){start=start-1000*360-1000*3;timeLastEvent=121;board.score=8;}
				return;
			}
			resetGame();menu.paused=false;break;
		case 0:
			if(time>bestTime && oldState==1){bestTime=(int) time;MenuScene.saveBestTime();}
			if(board.timer>bestStage3 && oldState==3){bestStage3=board.timer;MenuScene.saveBestScore3();}
			if(board.points>bestStage2 && oldState==2){bestStage2=board.points;MenuScene.saveBestScore2();}
			music.play(0);state=0;menu.nextScene=7;menu.paused=false;break;
		case 1:state=0;
			menu.nextScene=2;break;
		case 2:if(oldState==1)menu.mode=0;
			if(oldState==2)menu.mode=2;
			if(oldState==3)menu.mode=1;
			state=0;
			menu.nextScene=4;
			break;
		}
			break;
		case -2:
		case 56:
			// Down steps through -1, 0, 1, 2 and wraps from 2 back to -1; up wraps the other way.
			levelSelector++;if(levelSelector>=3){levelSelector=-1;}
			break;
		case -1:
		case 50:
			levelSelector--;if(levelSelector==-2){levelSelector=2;}
			break;
		}
		break;
	case 10:switch (keyCode) {
		case -7:
			music.play(0);
			state=0;menu.nextScene=7;
			break;
		case -6:case -5:case 53:
			// selectedLevel 4 can be reached when maxLevel is 4, and confirming it starts nothing.
			if(selectedLevel<4)
			{
				state=1;
				resetGame();
				if(selectedLevel==1){start=start-1000*90-1000*3;timeLastEvent=31;board.score=5;}
				else if (selectedLevel==2){start=start-1000*210-1000*3;timeLastEvent=71;board.score=7;}
				else if (selectedLevel==3){start=start-1000*360-1000*3;timeLastEvent=121;board.score=8;}
			}
			break;
		case -2:case 56:
			if(selectedLevel>0)selectedLevel--;
			break;
		case -1:case 50:
			selectedLevel++;
			if(selectedLevel>=maxLevel)
			{
			selectedLevel=maxLevel;}
			break;
		}
		break;
	}	
}

/**
 * Runs once per drawn frame outside the menu: it advances the per-unit score, ends the game when
 * the score leaves its range or state 3 runs out of misses, and saves any new best.
 */
private void updateGame()
{
	// State 2 is left out, so its timeLastEvent moves only when the spawner in run wakes a slot.
	if(
			(state==1 ||state==3)&&time-timeLastEvent>=1)
	{if(state==1){
		showHud();board.score=board.score+1;
	}
	timeLastEvent=(int) (time);
	}
	// The allowed score is 0 to 2*level+8, e.g. 0 to 10 at level 1; going past either end ends the
	// game.
	if(board.score<0||board.score>(level<<1)+8)
	{
		gameOver=true;hideMidButton=false;hideTopButton=false;
	if(
			time>bestTime && state==1  &&!endBonus){bestTime=(int) time;MenuScene.saveBestTime();}
	if(
			state==2 && board.points>bestStage2){bestStage2=board.points;MenuScene.saveBestScore2();}
	
	}
	// The board is muted near the ends of the range: below 2 or above level+7, e.g. above 8 at
	// level 1.
	if(board.score<2||board.score>level+7){board.muted=true;}
	else {board.muted=false;}
	if(state==3 && board.missCount<=0){gameOver=true;
	if(board.timer>bestStage3){bestStage3=board.timer;MenuScene.saveBestScore3();}
	}
	}

/**
 * Pins the HUD on screen for one second from this call; run then slides it away.
 */
public final void showHud()
{
	showHud = true;
	timekeeper=System.currentTimeMillis();
}
/**
 * The frame loop: in turn it handles the orientation warning, loading, input and movement, time
 * and level, per-mode events, HUD sliding, drawing and then updateGame.
 */
public final void run() 
{
	while (true) {
		Graphics g=getGraphics();
    	if(getWidth()>getHeight()){
    		g.setColor(0,0,0);
            g.setClip(0,0,this.getWidth(),this.getHeight());
            g.fillRect(0,0,this.getWidth(),this.getHeight());
            g.setColor(255,255,255);
            g.setClip(0,0,this.getWidth(),this.getHeight());
        		Vector buffer=GameUtil.wrapText(orientationWarning,
        			        g.getFont(),getWidth()/4*3," ");
        		
        		int splitSpriteX=this.getWidth()/2;
        		int splitSpriteY= this.getHeight()/5;
        		int splitHeight=g.getFont().getHeight();
        		
        		g.setClip(0, splitSpriteY,this.getWidth(),this.getHeight());
        		for(int i=0;i<buffer.size();i++)
        		{GameUtil.drawText((String)buffer.elementAt(i),splitSpriteX, splitSpriteY, Graphics.TOP|Graphics.HCENTER,g);
          		 splitSpriteY+=splitHeight*3/2;
          		}
        		flushGraphics();
        		continue;}
    		
        g.setClip(0, 0, w,h);
        g.setColor(255,255,255);
        g.fillRect(0, 0, w, h);  
        int keyState=getKeyStates();
        // Loading advances 3 per frame. The first batch loads at delay 6 and the second when delay
        // equals w/2 rounded down to a multiple of 3. Play starts once delay reaches w.
        if(state==12){
        	delay= delay+3;
        	if(delay==6){backgroundImage = GameUtil.loadImage("/gameback.png");
        	healthImage=GameUtil.loadImage("/health.png");
        	healthFaceImage=GameUtil.loadImage("/healthface.png");
            softLeftImage=GameUtil.loadImage("/softl.png");
        	softRightImage=GameUtil.loadImage("/softr.png");
        	GameUtil.loadImage("/menustr.png");
        	dayImage=GameUtil.loadImage("/day.png");
        	infoY=-dayImage.getHeight()/3;
        	infoW=-dayImage.getHeight()/3;
	        slideY=softLeftImage.getHeight()/3;
	        slideH=softLeftImage.getHeight()/3;
        	}
        	// Delay rises 0, 3, 6, and so on, so it can only equal a multiple of 3; with w=250,
        	// w/2 is 125 and the second batch loads when delay is 123.
        	if(delay==w/2/3*3){
        	gameNumImage=GameUtil.loadImage("/gamenum.png");
        	gameOverImage=GameUtil.loadImage("/gameover.png");
        	stageBackImage=GameUtil.loadImage("/stageback.png");
        	stageLightImage=GameUtil.loadImage("/stagelight.png");
        	stageCellImage=GameUtil.loadImage("/stagecell.png");
        	dialogImage=GameUtil.loadImage("/dialog.png");
			dialogWordImage=GameUtil.loadImage("/dialogword.png");
			dialogWord1Image=GameUtil.loadImage("/dialogword1.png");
			viewImage=GameUtil.loadImage("/view.png");
        	menuWordImage=GameUtil.loadImage("/menuword.png");
        	steImage=GameUtil.loadImage("/ste.png");
        	}
        	// At the end of loading, menu.choice picks stage selection for -1, state 2 for 1 or
        	// state 3 for 0.
        	if(delay>=w){
        		if(menu.choice==-1){state=10;
        		selectedLevel=0;
        		// Unlocked stages come from bestTime, e.g. 100 gives maxLevel 2, and the selection
        		// starts at the highest unlocked stage.
        		if(bestTime<30)maxLevel=0;
        		if(bestTime>30&&bestTime<=70)maxLevel=1;
        		if(bestTime>70&&bestTime<=120)maxLevel=2;
        		if(bestTime>120&&bestTime<=180)maxLevel=3;
        		if(bestTime>180)maxLevel=4;
        		selectedLevel=maxLevel;
        		}
        		if(menu.choice==1){state=2;resetGame();}
		else
		if(menu.choice==0){state=3;resetGame();}
		delay=0;}
        }
        // Outside play only the menu polls held keys; pause and stage selection act only on key
        // and pointer events.
        if(state!=1 && state!=2 && state!=3){
        	if(state==0)menu.updateKeys(keyState);
        }
        else{
        // While a finger is down, the ball's speed is zeroed and each axis moves toward pX and pY
        // on its own.
        if(pX>=0 && pY>=0){
						board.xSpeed[0]=0;
        				board.ySpeed[0]=0;
       			
        			 if(pX-board.xPos[0]>0){

							// When dragging, the ball sits at its anchor offset by the finger's
							// travel with the sign reversed: a finger 10 px right of its press
							// point puts the ball 10 px left of where it was.
							if(dragging){int touchMoveTouchX=pX-touchTouchX;
							board.xPos[0]=touchSpriteX-touchMoveTouchX;}
						 
						 // Without dragging the ball steps towardsDown pixels toward the finger
						 // and keeps a speed of towardsDown-2, 4 px, for the drift after release.
						 if(!dragging){board.xPos[0]=board.xPos[0]+towardsDown;board.xSpeed[0]=towardsDown-2;}
						
						// An active layer moves with the ball and wraps by a screen width once
						// past w+imageWidth; x[0] shifts by the same amount, so its distance from
						// xxPos[0] holds across the wrap.
						if(board.xxPos[0]>-1000){board.xxPos[0]=board.xxPos[0]+towardsDown;
						if(board.xxPos[0]>w+board.imageWidth){board.xxPos[0]=board.xxPos[0]-w;
							board.x[0]=board.x[0]-w;}
                                                                                                               }
						if(board.xxPos[1]>-1000){board.xxPos[1]=board.xxPos[1]+towardsDown;
						if(board.xxPos[1]>w+board.imageWidth){board.xxPos[1]=board.xxPos[1]-w;
							board.x[1]=board.x[1]-w;}
                                                                                                               }
        			 }
						    
						  if(board.xPos[0]-pX>0){
							  if(dragging){int touchMoveTouchX=touchTouchX-pX;
						      board.xPos[0]=touchSpriteX+touchMoveTouchX;}  if(!dragging){board.xPos[0]=board.xPos[0]-towardsDown;board.xSpeed[0]=-towardsDown+2;}
						   
						    if(board.xxPos[0]>-1000){board.xxPos[0]=board.xxPos[0]-towardsDown;
						    if(board.xxPos[0]<-board.imageWidth*2){board.xxPos[0]=board.xxPos[0]+w;
						    board.x[0]=board.x[0]+w;}
                                                                                                               }
						    if(board.xxPos[1]>-1000){board.xxPos[1]=board.xxPos[1]-towardsDown;
						    if(board.xxPos[1]<-board.imageWidth*2){board.xxPos[1]=board.xxPos[1]+w;
						    board.x[1]=board.x[1]+w;}
                                                                                                               }
						 }
						if(board.yPos[0]-pY>0){
							if(dragging){int touchMoveTouchY=touchTouchY-pY;board.yPos[0]=touchSpriteY+touchMoveTouchY;}
							 if(!dragging){board.yPos[0]=board.yPos[0]-towardsDown;board.ySpeed[0]=-towardsDown+2;}
       				if(board.yyPos[0]>-1000 ){board.yyPos[0]=board.yyPos[0]-towardsDown;
       				if(board.yyPos[0]<-board.imageWidth*2){
       					board.yyPos[0]=board.yyPos[0]+h;
       					board.y[0]=board.y[0]+h;}
       				}
						if(board.yyPos[1]>-1000 ){board.yyPos[1]=board.yyPos[1]-towardsDown;
       				if(board.yyPos[1]<-board.imageWidth*2){
       					board.yyPos[1]=board.yyPos[1]+h;
       					board.y[1]=board.y[1]+h;}
       				}
						}
						  if(pY-board.yPos[0]>0){
							  if(dragging){int touchMoveTouchY=pY-touchTouchY;board.yPos[0]=touchSpriteY-touchMoveTouchY;}
						    if(!dragging){board.yPos[0]=board.yPos[0]+towardsDown;board.ySpeed[0]=towardsDown-2;}
						    
						       if(board.yyPos[0]>-1000 ){board.yyPos[0]=board.yyPos[0]+towardsDown;if(board.yyPos[0]>h+board.imageWidth){
       					board.yyPos[0]=board.yyPos[0]-h;
       					board.y[0]=board.y[0]-h;}
       				}
						       if(board.yyPos[1]>-1000 ){board.yyPos[1]=board.yyPos[1]+towardsDown;if(board.yyPos[1]>h+board.imageWidth){
       					board.yyPos[1]=board.yyPos[1]-h;
       					board.y[1]=board.y[1]-h;}
       				}
						 }
							}
        // After release the active layers keep moving by the ball's last speed and wrap in both
        // directions, until the next press clears pointerUp.
        if(pointerUp==true){
        	if(board.xxPos[0]>-1000){
        		board.xxPos[0]=board.xxPos[0]+board.xSpeed[0];
        		if(board.xxPos[0]>w+board.imageWidth){board.xxPos[0]=board.xxPos[0]-w;
					board.x[0]=board.x[0]-w;}
        		if(board.xxPos[0]<-board.imageWidth*2){board.xxPos[0]=board.xxPos[0]+w;
				board.x[0]=board.x[0]+w;}
        		}
        	if(board.xxPos[1]>-1000){
        		board.xxPos[1]=board.xxPos[1]+board.xSpeed[0];
        		if(board.xxPos[1]>w+board.imageWidth){board.xxPos[1]=board.xxPos[1]-w;
					board.x[1]=board.x[1]-w;}
        		if(board.xxPos[1]<-board.imageWidth*2){board.xxPos[1]=board.xxPos[1]+w;
				board.x[1]=board.x[1]+w;}
        		}
        	if(board.yyPos[0]>-1000 ){board.yyPos[0]=board.yyPos[0]+board.ySpeed[0];if(board.yyPos[0]<-board.imageWidth*2){
        		board.yyPos[0]=board.yyPos[0]+h;
        		board.y[0]=board.y[0]+h;}
        	if(board.yyPos[0]>h+board.imageWidth){
        		board.yyPos[0]=board.yyPos[0]-h;
        		board.y[0]=board.y[0]-h;}
        		}
        	if(board.yyPos[1]>-1000 ){
        		board.yyPos[1]=board.yyPos[1]+board.ySpeed[0];if(board.yyPos[1]<-board.imageWidth*2){
        		board.yyPos[1]=board.yyPos[1]+h;
        		board.y[1]=board.y[1]+h;}
        	if(board.yyPos[1]>h+board.imageWidth){
        		board.yyPos[1]=board.yyPos[1]-h;
        		board.y[1]=board.y[1]-h;}
        		}
        	}
		
        // Integer division gives whole units: 7 s of play is unit 2 in states 1 and 3 and unit 7
        // in state 2.
        if(state==1||state==3){time=(System.currentTimeMillis()-start)/3000;}
		if(state==2){time=(System.currentTimeMillis()-start)/1000;}
	
			if(!gameOver){
			
				if(state==1 || state==3)
			{   
					// Units 1 to 30 are level 0, 31 to 70 level 1, 71 to 120 level 2 and above 120
					// level 3; at unit 0 the level set by resetGame stays.
					if(time>0 && time<=30) level=0;
					if(time>30 && time<=70) {level=1;selectedLevel=1;}
					if(time>70 && time<=120) {level=2;selectedLevel=2;}
					if(time>120)
					{level=3;selectedLevel=3;}
					// Time rises by one unit at a time and frames come far more often, so the
					// equality test meets 180; this sets both gameOver and endBonus.
					if( time==180 && state==1 ){gameOver=true;if(timesNotReallyLegitAchieved<4){bestTime=0;timesNotReallyLegitAchieved=timesNotReallyLegitAchieved+1;MenuScene.saveBestTime();}
					else{bestTime=180;MenuScene.saveBestTime();}endBonus=true;}
				}
				else if(state==2) level=2;
		    
			// Adding h before the remainder keeps the result in 0 to h-1, since Java's % keeps the
			// dividend's sign: with h=320, y=4 and speed 9, (4-9+320)%320 is 315.
			if((keyState & GameCanvas.UP_PRESSED) != 0) {board.yPos[0] = (board.yPos[0] - scrollSpeed + h) % h;
			if(board.yyPos[0]>-1000 ){board.yyPos[0]=board.yyPos[0]-scrollSpeed;if(board.yyPos[0]<-board.imageWidth*2){
				board.yyPos[0]=board.yyPos[0]+h;
				board.y[0]=board.y[0]+h;}
				}
			if(board.yyPos[1]>-1000 ){board.yyPos[1]=board.yyPos[1]-scrollSpeed;if(board.yyPos[1]<-board.imageWidth*2){
				board.yyPos[1]=board.yyPos[1]+h;
				board.y[1]=board.y[1]+h;}
				}
				}
			if((keyState & GameCanvas.DOWN_PRESSED) != 0) 
			{if(board.yyPos[0]>-1000 ){board.yyPos[0]=board.yyPos[0]+scrollSpeed;if(board.yyPos[0]>h+board.imageWidth){
				board.yyPos[0]=board.yyPos[0]-h;
				board.y[0]=board.y[0]-h;}
				}
			if(board.yyPos[1]>-1000 ){board.yyPos[1]=board.yyPos[1]+scrollSpeed;if(board.yyPos[1]>h+board.imageWidth){
				board.yyPos[1]=board.yyPos[1]-h;
				board.y[1]=board.y[1]-h;}
				}
				// Moving down the sum stays non-negative, so the remainder alone wraps y back into
				// 0 to h-1.
				board.yPos[0] = (board.yPos[0] + scrollSpeed) % h;}

			if((keyState & GameCanvas.LEFT_PRESSED) != 0) {
				board.xPos[0] = (board.xPos[0] - scrollSpeed + w) % w;
				if(board.xxPos[0]>-1000){board.xxPos[0]=board.xxPos[0]-scrollSpeed;
				if(board.xxPos[0]<-2*(board.imageWidth)){board.xxPos[0]=board.xxPos[0]+w;
				board.x[0]=board.x[0]+w;}
				}
				if(board.xxPos[1]>-1000){board.xxPos[1]=board.xxPos[1]-scrollSpeed;
				if(board.xxPos[1]<-2*(board.imageWidth)){board.xxPos[1]=board.xxPos[1]+w;
				board.x[1]=board.x[1]+w;}
				}
               	}
			if((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
				board.xPos[0] = (board.xPos[0] + scrollSpeed) % w;	
			if(board.xxPos[0]>-1000){board.xxPos[0]=board.xxPos[0]+scrollSpeed;
				if(board.xxPos[0]>w+board.imageWidth){board.xxPos[0]=board.xxPos[0]-w;
				board.x[0]=board.x[0]-w;}
				}
			if(board.xxPos[1]>-1000){board.xxPos[1]=board.xxPos[1]+scrollSpeed;
				if(board.xxPos[1]>w+board.imageWidth){board.xxPos[1]=board.xxPos[1]-w;
				board.x[1]=board.x[1]-w;}
				}
			}
			}
			
			 // In state 2, each new second wakes the lowest sleeping slot with a random kind.
			 // highestSlot tracks the highest awake slot for the draw loop.
			 if(state==2 && time-timeLastEvent>=1){
				//wake up the first sleeping virus with a random kind
				for(int i=1;i<=39;i++)
				{
					// Scanning from slot 1 wakes the lowest sleeping slot, and the break wakes one
					// slot per time unit; once no slot sleeps, no event fires.
					if(board.alive[i]==-1)
						{    
							if(i>highestSlot)highestSlot=i;
							// Results 0 and 1 give kind 0, 2 and 3 give kind 1, and 4 draws a
							// further random kind.
							switch(GameUtil.randomInt(0, 4)){
								case 0:case 1: board.alive[i]=0;
								break;
								case 2:case 3: board.alive[i]=1;
								break;
								case 4:board.alive[i]=GameUtil.randomInt(2,4);
								break;
							}timeLastEvent=(int) (time);
						break;}
					}
					}
				
				if(state==3){
					// Flashing starts once for each multiple of 20 reached by the timer and lasts
					// 3 seconds. lastFlashTimer stops it from restarting on every frame of the same timer
					// value.
					if(board.timer % 20 ==0 && lastFlashTimer!=board.timer){flashingStart=System.currentTimeMillis();flashing=true;lastFlashTimer=board.timer;
			}
					if(flashing && System.currentTimeMillis()-flashingStart>3000){flashing=false;}
					
			if(board.finished && System.currentTimeMillis()-blinkStartTime>1000*2){
			board.finished=false;
			}
			if(System.currentTimeMillis()-hitStart>1000*4){
				board.hitFlag=false;
				}
			// On every multiple of 9 (other than 0), slots 1 and 4 become bonus kinds until the
			// bonus is taken. Leaving that multiple resets bonusActive.
			if(board.timer %9==0 && board.timer !=0 && !board.bonusActive){board.lifetime[4]=3;
			board.lifetime[1]=2;
			}
			if(board.timer %9!=0 || board.bonusActive){
				if(board.timer %9!=0) board.bonusActive=false;
				board.lifetime[4]=0;
			board.lifetime[1]=0;
			}
		}
			
			// The HUD shows for 1 second after showHud, then slides up 3 pixels per frame
			// until it rests at infoW.
			if(System.currentTimeMillis()-timekeeper>1000*1){showHud=false;}
			
			// Only while the HUD is not pinned does the code below run: infoY rises 3 px per frame
			// to infoW, and the pause key slides.
			if(showHud){infoY=0;}
			else{if(infoY>infoW) infoY -=3;else infoY=infoW;
			// The pause key rises 3 px per frame while likePressed holds and sinks 1 px per frame
			// after; at 0 the top frame is hidden.
			if(System.currentTimeMillis()-stale>1000*3){likePressed=false;}
			if(likePressed){if(slideY<slideH) slideY += 3;if(slideY>=slideH) slideY=slideH;
			}
			else if(slideY>0) slideY -=1;else{slideY=0;
			hideTopButton=false;}
	      }
        }
	      // The menu draws itself; every other state gets a background picked by state, its screen
	      // and the soft keys.
	      if(state==0){menu.drawBack(g);menu.drawContent(g);menu.drawOverlay(g);}else{
	        	g.setColor(0,255,0);
	        	g.fillRect(0, 0, w, h);

				g.setClip(0, 0, w, h);
		    	switch(state){
		        case 1:
		        	g.drawImage(backgroundImage, 0,0,0);break;
		        case 5:g.drawImage(menuBackImage, 0,0,0);break;
		        case 10:g.drawImage(stageBackImage, 0,0,0);break;
		        
		        case 12:g.drawImage(menuBackImage, 0,0,0);g.drawImage(loadingWordImage, (w-loadingWordImage.getWidth())/2,(h-loadingWordImage.getHeight())/2,0);break;
		        default:g.drawImage(backgroundImage, 0,0,0);break;
		        }
		   switch(state){
		   // Case 1 has no break, so state 1 also runs the case 2 code for the game-over picture,
		   // health bar and sprites.
		   case 1:
				if(endBonus &&state==1&&gameOver)
				{
					int width2=dialogImage.getWidth();
		        	int height2=dialogImage.getHeight();
		        	int xOffset2=(w-width2)/2;
		        	int yOffset2=(h-height2)/2;
		        	// The end dialog is drawn only after board.animFrame passes 30. While it is
		        	// shown, the ball is pinned to the dialog corner.
		        	if(board.animFrame>30)
		        	{board.xPos[0]=xOffset2;
		        	board.yPos[0]=yOffset2;
		        	g.setClip(xOffset2,yOffset2,width2,height2);
		        	g.drawImage(dialogImage, xOffset2, yOffset2, 0);
		        	// dialogWordImage holds four text rows; row timesNotReallyLegitAchieved-1 is
		        	// shown, e.g. a count of 2 shows row 1, and a count of 4 or more shows
		        	// dialogWord1Image instead.
		        	if(timesNotReallyLegitAchieved<4){
		        		int splitY=yOffset2+height2*5/13;
		        		int splitW=dialogWordImage.getWidth();int splitH=dialogWordImage.getHeight()/4;
		        		int splitX=(w-splitW)/2;
		        		g.setClip(splitX,splitY,splitW,splitH);
		        		g.drawImage(dialogWordImage, splitX, splitY-(timesNotReallyLegitAchieved-1)*splitH, 0);
		                splitY=splitY+splitH*5/4;
		        		 splitW=viewImage.getWidth();
		                splitH=viewImage.getHeight();
		        		splitX=(w-splitW)/2;
		        		g.setClip(splitX,splitY,splitW,splitH);
		        		g.drawImage(viewImage, splitX, splitY, 0);}
		        	else {int splitY=yOffset2+height2*5/12;
		        		int splitW=dialogWord1Image.getWidth();int splitH=dialogWordImage.getHeight();
						int splitX=(w-splitW)/2;
						g.setClip(splitX,splitY,splitW,splitH);
						g.drawImage(dialogWord1Image, splitX, splitY, 0);
					}
		        	}
		        	board.drawSprite(0, 5, level, g,state);
				}
				// dayImage holds three HUD rows: state 1 draws row 1, state 2 row 0 and state 3
				// row 2, chosen by drawing the strip one row height higher for each step.
				if(!gameOver){
		            int width=dayImage.getWidth();
		        	int height=dayImage.getHeight()/3;
		        	int yOffset=infoY;
			        	g.setClip(0,yOffset,width,height);
						g.drawImage(dayImage, 0,yOffset-height,0);
						// gameNumImage holds 11 glyphs side by side; shifting the strip d glyph
						// widths left inside a one-glyph clip shows digit d, e.g. unit 137 draws
						// glyphs 1, 3 and 7.
						int splitWidth=gameNumImage.getWidth()/11;
			        	int splitHeight=gameNumImage.getHeight();
			        	int splitSpriteX=w/40;int splitOffsetY=this.h/15+infoY;
			        	int elapsed=(int) time;
						int hundreds=elapsed/100;
						int tens=elapsed%100/10;
						int ones=elapsed%100%10;
						g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
			        	g.drawImage(gameNumImage, splitSpriteX-hundreds*splitWidth,splitOffsetY, 0);
			        	splitSpriteX+=splitWidth;
			        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
			        	g.drawImage(gameNumImage, splitSpriteX-tens*splitWidth,splitOffsetY, 0);
			        	splitSpriteX+=splitWidth;
			        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
			        	g.drawImage(gameNumImage, splitSpriteX-ones*splitWidth,splitOffsetY, 0);
		        	g.setClip(0,0,w,h);
		        	}
	        case 2:
	        	if(gameOver&&!endBonus){
		        	int width=gameOverImage.getWidth();
		        	int height=gameOverImage.getHeight();
		        	int spriteX=(this.w-width)/2;
		        	int spriteY=(this.h-height)/2;
		        	g.setClip(spriteX,spriteY,width,height);
		        	g.drawImage(gameOverImage, spriteX,spriteY, 0);}
	        	if(!gameOver){
	                if(state==2) {
					int width=dayImage.getWidth();
	                int height=dayImage.getHeight()/3;
				int yOffset=infoY;
		        	g.setClip(0,yOffset,width,height);
					g.drawImage(dayImage, 0,yOffset,0);
					// Five glyphs are drawn: the ten-thousands, thousands, hundreds and tens
					// digits, then glyph 0, so 1234 points read 01230.
					int points=board.points;
					int tenThousands=points/10000;
					int thousands=points%10000/1000;
					int hundreds=points%1000/100;
					int tens=points%100/10;
		        	int splitSpriteX=w/40;int splitOffsetY=this.h/15+infoY;
					int splitWidth=gameNumImage.getWidth()/11;
		        	int splitHeight=gameNumImage.getHeight();
					g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX-tenThousands*splitWidth,splitOffsetY, 0);
		        	splitSpriteX+=splitWidth;
		        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX-thousands*splitWidth,splitOffsetY, 0);
		        	splitSpriteX+=splitWidth;
		        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX-hundreds*splitWidth,splitOffsetY, 0);
		        	splitSpriteX+=splitWidth;
		        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX-tens*splitWidth,splitOffsetY, 0);
		        	splitSpriteX+=splitWidth;
		        	//the last digit is always zero
		        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX,splitOffsetY, 0);
		    	}
				// The health bar is centred, with face frame 1 at its left end, frame 2 just past
				// its right end and frame 0 as the moving marker; faceY lines the face's bottom up
				// with the bar's bottom.
				int width=healthImage.getWidth();
	        	int height=healthImage.getHeight();
	        	int spriteX=(this.w-width)/2;
	        	int spriteY=this.h-height+Style.offsetY;
		        	g.setClip(spriteX,spriteY,width,height);
		        	g.drawImage(healthImage, spriteX,spriteY, 0);
		        	g.setClip(0, 0, w,h);
		        	int faceWidth=healthFaceImage.getWidth();
			        int faceHeight=healthFaceImage.getHeight()/3;
			        int faceY=spriteY-(faceHeight-healthImage.getHeight());
			        	g.setClip(spriteX-faceWidth,faceY,faceWidth,faceHeight);
			        	g.drawImage(healthFaceImage, spriteX-faceWidth,faceY-faceHeight, 0);
	    				g.setClip(w-spriteX,faceY,faceWidth,faceHeight);
	    				g.drawImage(healthFaceImage, w-spriteX,faceY-(faceHeight<<1), 0);
			    		
	    				// The marker moves width/(8+2*level) px per score point: with a 160 px bar
	    				// at level 0 that is 20 px, so a score of 4 centres the marker on the
	    				// bar's middle.
	    				int faceX=spriteX+(healthImage.getWidth()/(8+(level<<1))*board.score-faceWidth/2);
			    		g.setClip(faceX,faceY,faceWidth,faceHeight);
			    		g.drawImage(healthFaceImage, faceX,faceY, 0);
		        	g.setClip(0, 0, w,h);
	        	board.drawSprite(0, 5, level, g,state);
	        	// State 1 handles slots 1 to virusCount[level] with their kinds from
	        	// stageSpriteStates; only kind 1 gets applyRepulsion.
	        	if(state==1)
			for(int i=1;i<=virusCount[level];i++){
   		   	board.drawSprite(i, stageSpriteStates[level][i-1],level, g,state);
   		  	board.onHit(i, stageSpriteStates[level][i-1],level,state);
   		   	if(stageSpriteStates[level][i-1]==1)
   		    	board.applyRepulsion(i,level,state);
   		   	board.respawnIfOffscreen(i);
   		   	board.steerTowardPlayer(i,stageSpriteStates[level][i-1]);
			}
	    	// State 2 handles slots 1 to highestSlot with their current kinds, including sleeping
	    	// ones of kind -1.
	    	if(state==2)
	    		for(int i=1;i<=highestSlot;i++){
	   		   	board.drawSprite(i, board.alive[i], level, g,state);
	   		  	board.onHit(i, board.alive[i],level,state);
	   		   	if(board.alive[i]==1)
	   		    	board.applyRepulsion(i,level,state);
	   		   	board.respawnIfOffscreen(i);
	   		   	board.steerTowardPlayer(i,board.alive[i]);
				}
	        	}
	        	break;
	        case 3:
	        {
	        	// After a game over, state 3 shows only the game-over picture and skips its
	        	// sprites.
	        	if(gameOver){
	    		int width=gameOverImage.getWidth();
	        	int height=gameOverImage.getHeight();
	        	int spriteX=(this.w-width)/2;
	        	int spriteY=(this.h-height)/2;
	        	g.setClip(spriteX,spriteY,width,height);
	        	g.drawImage(gameOverImage, spriteX, spriteY, 0);
	        	break;}
	        	
	            int width=dayImage.getWidth();
	        	int height=dayImage.getHeight()/3;
	        	int yOffset=infoY;
		        	g.setClip(0,yOffset,width,height);
					g.drawImage(dayImage, 0,yOffset-2*height,0);
					
					int splitWidth=gameNumImage.getWidth()/11;
		        	int splitHeight=gameNumImage.getHeight();
		        	int splitSpriteX=w/8;int splitOffsetY=this.h/60+infoY;
		        	int timer=board.timer;
					int hundreds=timer/100;
					int tens=timer%100/10;
					int ones=timer%100%10;
					//digit index 10 is the label in front of the number
					g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
					g.drawImage(gameNumImage, splitSpriteX-splitWidth*10,splitOffsetY, 0);
		        	splitSpriteX+=splitWidth;
		        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX-hundreds*splitWidth,splitOffsetY, 0);
		        	splitSpriteX+=splitWidth;
		        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX-tens*splitWidth,splitOffsetY, 0);
		        	splitSpriteX+=splitWidth;
		        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX-ones*splitWidth,splitOffsetY, 0);
		        	g.setClip(0, 0, w,h);
	        	
		        	// A second HUD row shows the label glyph and then missCount as a single glyph.
		        	splitSpriteX=w/8;
		        	splitOffsetY=splitOffsetY+(splitHeight-3);
		        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX-splitWidth*10,splitOffsetY, 0);
		        	splitSpriteX+=splitWidth;
		        	g.setClip(splitSpriteX,splitOffsetY,splitWidth,splitHeight);
		        	g.drawImage(gameNumImage, splitSpriteX-splitWidth*board.missCount,splitOffsetY, 0);
		        	
	        	board.drawSprite(0, 5, level, g,state);
	        	for(int i=1;i<=virusCount[level];i++){
	        		// While flashing, slot 3 is drawn and hit-tested as kind 1 and is not steered;
	        		// the extra increment lets this pass also handle slot 4, so each slot is still
	        		// visited once, and virusCount is at least 4.
	        		if(flashing && i==3){board.drawSprite(i,1 , level, g,state);
	        		board.onHit(i,1,level,state);
	        	  	board.respawnIfOffscreen(i);
	        		i++;}
	   		   	board.drawSprite(i, board.lifetime[i], level, g,state);
	   		  	board.onHit(i, board.lifetime[i],level,state);
	   		   	board.respawnIfOffscreen(i);
	   		   	board.steerTowardPlayer(i, 0);
				}
	   		   	// The bonus slot is one past the normal slots, e.g. slot 5 at level 0; it is drawn
	   		   	// as kind 4, its speed is zeroed each frame and a position off the screen is
	   		   	// replaced by a random one on it.
	   		   	board.drawSprite(virusCount[level]+1, 4, level, g,state);
	   		  	board.onHit(virusCount[level]+1,4,level,state);
	   		   	board.respawnIfOffscreen(virusCount[level]+1);
	   		   	//keep the bonus still and put it back on screen when it drifted away
	   		   	if(state==3){
	   		   			board.xSpeed[virusCount[level]+1]=0;
	   		   			board.ySpeed[virusCount[level]+1]=0;
	   		   		if(board.xPos[virusCount[level]+1]<0 || board.xPos[virusCount[level]+1]>board.screenWidth || board.yPos[virusCount[level]+1]<0 || board.yPos[virusCount[level]+1]>=board.screenHeight){
	   		   			board.xPos[virusCount[level]+1]=VirusSprites.randomOffset(1, board.screenWidth-board.spriteSize);
	   		   			board.yPos[virusCount[level]+1]=VirusSprites.randomOffset(1, board.screenHeight-board.spriteSize);
	   		   			}
	   		   		} 
	        	break;
	        }
	            
	        case 5:
	        {
	        // The highlight bar goes behind the row text, placed by selectedRowOffset so it
	        // matches the bar pointerPressed hit-tests.
	        int width=steImage.getWidth();
	        int height=steImage.getHeight();
	        int spriteX=(w-width)/2;
	        int spriteY=h/3+selectedRowOffset(height);
		       	g.setClip(spriteX,spriteY,width,height);
		       	g.drawImage(steImage, spriteX,spriteY, 0);
		       	
		       	width=menuWordImage.getWidth();
		        	height=menuWordImage.getHeight();
		        	spriteX=(w-width)/2;
		        	spriteY=(h-height)/2;
		        	g.setClip(spriteX,spriteY,width,height);
		        	g.drawImage(menuWordImage, spriteX,spriteY, 0);
		        	break;
	        }
	            
	        case 10:
	        {
	    		int cellWidth=stageCellImage.getWidth();
	    		// The cell image holds six frames here, unlike the three-frame height
	    		// pointerPressed uses for hit areas.
	    		int cellHeight=stageCellImage.getHeight()/6;
	    		//highlighted cells up to the selected stage
	    		switch(selectedLevel+1){
	    		case 0:case 1:
	    		{
	    			int xOffset=w/2-3;
	    			int cellY=(h<<1)/4-4;
	    			g.setClip(xOffset,cellY,cellWidth,cellHeight);
	    			g.drawImage(stageCellImage, xOffset,cellY-cellHeight*5,0);
	    		}
	    		case 2:
	    		{
	    			int cellY=h/4+6;
	    			g.setClip(-9,cellY,cellWidth,cellHeight);
	    			g.drawImage(stageCellImage, -9,cellY-4*cellHeight,0);
	    		}
	    		case 3:
	    		{
	    			int xOffset=w/2-7;
	    			g.setClip(xOffset,9,cellWidth,cellHeight);
	    			g.drawImage(stageCellImage, xOffset,9-cellHeight*3,0);
	    			break;
	    		}
	    		}
	    		//unlocked cells up to the highest reached stage
	    		switch(maxLevel+1){
	    		// With fall-through, maxLevel m draws frames 2, 1 and 0 over the cells of stages
	    		// m+1 to 3; m of 3 or more draws none.
	    		case 0:case 1:
	    		{
	    			int xOffset=w/2;
	    			int cellY=(h<<1)/4-5;
	    			g.setClip(xOffset,cellY,cellWidth,cellHeight);
	    			g.drawImage(stageCellImage, xOffset,cellY-cellHeight*2,0);
	    		}
	    		case 2:
	    		{
	    			int cellY=h/4+5;
	    			g.setClip(-7,cellY,cellWidth,cellHeight);
	    			g.drawImage(stageCellImage, -7,cellY-cellHeight,0);
	    		}
	    		case 3:
	    		{
	    			int xOffset=w/2-5;
	    			g.setClip(xOffset,9,cellWidth,cellHeight);
	    			g.drawImage(stageCellImage, xOffset,9,0);
	    			break;
	    		}
	    		}
	        	int lightWidth=stageLightImage.getWidth();
	        	int lightHeight=stageLightImage.getHeight();
	    		// Lights also fall through: stage 3 or 4 lights all six spots, stage 2 four, stage
	    		// 1 two and stage 0 none, at fixed pixel positions.
	    		switch(selectedLevel){
	        		case 4:case 3:
	        		int lightX=96-lightWidth/2;int lightY=101-lightHeight/2;
	        		g.setClip(lightX, lightY,lightWidth,lightHeight);
	        		g.drawImage(stageLightImage, lightX,lightY,0);
	        		lightX=lightX+30;lightY=lightY-18;
	        		g.setClip(lightX, lightY,lightWidth,lightHeight);
	        		g.drawImage(stageLightImage,lightX,lightY,0);
	        		case 2:
	        		 lightX=132-lightWidth/2;lightY=186-lightHeight/2;
	        		g.setClip(lightX, lightY,lightWidth,lightHeight);
	        		g.drawImage(stageLightImage, lightX,lightY,0);
	        		lightX=lightX-28;lightY=lightY-23;
	        		g.setClip(lightX, lightY,lightWidth,lightHeight);
	        		g.drawImage(stageLightImage,lightX,lightY,0);
	        		case 1:
	        		 lightX=93-lightWidth/2;lightY=256-lightHeight/2;
	        		g.setClip(lightX, lightY,lightWidth,lightHeight);
	        		g.drawImage(stageLightImage, lightX,lightY,0);
	        		lightX=lightX+38;lightY=lightY-20;
	        		g.setClip(lightX, lightY,lightWidth,lightHeight);
	        		g.drawImage(stageLightImage,lightX,lightY,0);
	        		case 0:}
	        		break;
	        }
	        case 12:
	        {
               int width=loadingImage.getWidth();
	        // The loading image holds five frames; frame 4-delay*5/w is shown, so with w=240 the
	        // frame runs from 4 at delay 3 down to 0 at delay 237.
	        int height=loadingImage.getHeight()/5;
			int spriteX=(this.w-width)/2;
	        int spriteY=(this.h-height)/2-(loadingWordImage.getHeight()*2);
		       	g.setClip(spriteX,spriteY,width,height);
		       	//loading frame follows the progress of delay
			g.drawImage(loadingImage, spriteX,spriteY-(4-delay*5/w)*height,0);
			g.setClip(0,0,w,h);
	        break; 
	        }
	    	}
		      // Soft keys go on top of the screen, and updateGame runs after drawing, so a game
		      // over found in this frame is first drawn on the next one.
		      drawSoftKeys(g);
		    updateGame();
		}  
	flushGraphics();
	GameUtil.sleep(30);
    }
}

/**
 * The offset is levelSelector quarter-rows of menuWordImage plus Style.menuOffset, e.g. 100 px at
 * selector 2 with a 200 px image; the pause-menu hit test uses the same formula, so they must
 * change together.
 */
private int selectedRowOffset(int unused) {
	return levelSelector*menuWordImage.getHeight()/4+Style.menuOffset;
}

/**
 * When the canvas is shown again while paused, the music restarts at the menu's load percentage;
 * play itself stays paused until resumed.
 */
public final void showNotify() {
	if(state==5){
		music.restart();
		music.play(100*menu.loaded/menu.total);
	}
}

/**
 * Stops the music when the canvas is hidden, and a running play mode drops into the pause menu
 * with its state and pause time saved, so resuming removes the hidden span.
 */
public final void hideNotify() {
	try{music.player.stop();
	}catch(final MediaException mediaException){mediaException.printStackTrace();}
	
	if(state==1 ||state==2 || state==3){oldState=state;state=5;
	 hideTopButton=true;hideMidButton=false;paused=System.currentTimeMillis();menu.paused=true;}
}

}
