/*
 * Runs a multiple-choice quiz as a state machine: update() advances one step per frame and paint()
 * draws whatever the current state shows. enter() loads the font, images, bullets, colours and
 * target view ids, then sets state 0. State 0 resets or restores the session from Game properties,
 * calls loadQuiz() and loadAnswers() to pick the question, and lays out the question band and
 * answer list. onKey() only raises flags, which the next update() consumes and changeState()
 * clears. After each answer or timeout, state 4 saves the session and either reloads in place or
 * hands off through state 5; the static quiz node and question order persist between instances.
 */
import app.engine.core.view.BaseScreen;

import app.engine.core.util.Game;
import app.engine.core.util.TextLayout;
import app.engine.core.util.Widget;

import app.content.xml.DataNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Values of state: -1 before enter(), 0 load and lay out a question, 1 question shown, 2 answer
 * feedback, 3 timeout message, 4 save session and move on, 5 show nextView, 6 start message, 7
 * exit confirmation.
 */
public final class QuizScreen extends BaseScreen {

     /**
      * The "quiz" child of the view data, shared by all instances and kept between questions. It
      * is reloaded on restart or when null, and is set to null on exit, game over, data error and
      * out of lives so the next load reads the data again.
      */
     private static DataNode quizRoot = null;

     /**
      * Maps a 1-based question number to the 1-based index of the "question" child to show. Built
      * on restart, so a continued session keeps the same order within the process; a continued
      * session without one, as after a relaunch, builds a new one.
      */
     private static int[] randomOrder;
     
     //  QUIZ ATTRIBUTES
     private boolean randomized;
     /**
      * Highest question number allowed, from the "max" attribute; -1 when missing or not a number,
      * which loadQuiz treats as no limit.
      */
     private int     maxQuestions;
     
     /**
      * Id stored in the "QuizID" record, read in enter(); -1 when there is none. On a restart with
      * a different quiz it takes nodeId and is written back when the start message is confirmed.
      */
     private int     quizId;
     /**
      * Id from the quiz's "id" child. It defaults to quizId, so a quiz without an id never counts
      * as new.
      */
     private int     nodeId;
     
     //  RUNNING VARIABLES
     private boolean restart;
     /**
      * Chooses the "new" or "old" texts for the start and exit messages. Set on restart when
      * nodeId differs from quizId and is not -1, otherwise restored from "quiz.hiscoregame".
      */
     private boolean newHighScore;
     
     /**
      * Set only through changeState(), which also resets the key flags.
      */
     private int     state;
     
     /**
      * View handed to Game.showView() while in state 5. It is set just before each change to state
      * 5.
      */
     private int     nextView; 
     /**
      * Defaults to -1 when "exit-view" is missing. It is also the default for gameOverView.
      */
     private int     exitView;
     /**
      * Defaults to exitView. It is also the default for outOfLivesView.
      */
     private int     gameOverView;
     private int     outOfLivesView;
     private int     errorView;

     /**
      * True only when "nextquestion-view" parses as an int. In that case each answered question
      * leaves for that view instead of reloading in place.
      */
     private boolean hasNextView;
     private int     nextQuestionView;
     
     /**
      * From the quiz's "score visible" attribute. It also decides whether the top bar gets height.
      */
     private boolean scoreVisible;
     /**
      * Lives are drawn only when this is set. It also affects the top bar height.
      */
     private boolean livesVisible;

     //  TEXTS
     private String  continueText;
     private String  menuText;
     
     /**
      * timeoutMessage is rebuilt on every enter(). startMessage and exitConfirm are built the
      * first time their state is entered and reused afterwards, so their text follows newHighScore
      * as it was at that moment.
      */
     private Widget  timeoutMessage;
     private Widget  exitConfirm;
     private Widget  startMessage;
     
     //  QUESTION
     private Widget  questionBox;
     /**
      * Question number, a dot and the "text" attribute, for example "3. " followed by the question
      * text.
      */
     private String  questionTitle;
     
     /**
      * Remaining lives. They are restored from "quiz.lives" when continuing and can go below zero,
      * which ends the quiz on the next load.
      */
     private int     lives;
     /**
      * 1-based number of the question being shown. It indexes randomOrder and is saved plus one in
      * state 4.
      */
     private int     questionNumber;
     
     /**
      * True when the quiz node has a "mistakes" child. Wrong answers then cost a life.
      */
     private boolean livesEnabled;

     //  ANSWERS
     private String[] answerTexts;
     /**
      * Score of each answer, 0 when missing or not a number. A score of 0 marks a wrong answer in
      * feedback and statistics; any other value counts as correct.
      */
     private int[]    answerScores;
     
     /**
      * Number of "answer" children of the current question. It is 0 when there are none, in which
      * case answerTexts and answerScores stay null.
      */
     private int      answerCount;
     /**
      * Index into answerTexts, reset to 0 for each question.
      */
     private int      selectedAnswer;
     /**
      * Y of the top of the first answer item. paintAnswers subtracts answerPadding from it to find
      * the top of the answer background.
      */
     private int      answerY;
     /**
      * Height of the band given to the answers below the question and its picture.
      */
     private int      answerAreaHeight;
     /**
      * answerHeight plus the 12 pixels the layout also subtracts from the area before counting the
      * answers that fit.
      */
     private int      answerMinHeight;
     /**
      * Height of all items stacked with answerMargin between them and none after the last.
      */
     private int      answersHeight;
     
     /**
      * First index of the inclusive window of answers drawn. The window moves by one whenever the
      * selection leaves it.
      */
     private int      firstVisibleAnswer;
     /**
      * Last index of the inclusive window of answers drawn.
      */
     private int      lastVisibleAnswer;
     
     /**
      * From "answer-margin-height", default 1. It is the minimum spacing used to size the list.
      */
     private int      answerMargin;
     /**
      * Spacing actually drawn between items. It starts as answerMargin, can be widened to spread
      * the items over spare space, and never exceeds half an item height.
      */
     private int      answerGap;
     /**
      * Item height. It starts from "answer-item-height" or lineHeight, is replaced by the answer
      * image height when that image loads, and grows to the tallest per-answer picture.
      */
     private int      answerHeight;
     
     /**
      * When false, the list is shifted down 6 pixels and the up and down arrows may be drawn.
      */
     private boolean  allAnswersFit;

     //  STATS
     private String   answersLog;
     private String   timesLog;
     private String   scoresLog;
     
     /**
      * Correct and wrong counts are updated only when feedback ends or a timeout is confirmed, not
      * when OK is pressed.
      */
     private int      correctCount;
     private int      falseCount;
     private int      totalScore;
     
     //  TIMER
     private boolean  timerEnabled;
     
     /**
      * Draws the proportional bar inside the timer strip.
      */
     private boolean  timerBarVisible;
     
     /**
      * Milliseconds allowed per question, from "duration", default 10000.
      */
     private int      timerDuration;
     /**
      * When set, the displayed timer score is the best answer score scaled by the time left, and
      * it is recomputed on every timer update.
      */
     private boolean  timerRelative;
     private boolean  timerScoreVisible;
     /**
      * Floor for any scaled score, from "min_score", default 1.
      */
     private int      timerMinScore;
     
     /**
      * Absolute time in milliseconds at which the question times out, set by startTimer().
      */
     private long     timerEndTime;
     /**
      * Milliseconds left. It may be negative after the end time has passed.
      */
     private int      timerRemaining;
     /**
      * Only updated when timerRelative is set; otherwise it keeps its last value.
      */
     private int      timerScoreDisplay;
     
     /**
      * Highest score among the current answers, floored at 0. It feeds the relative timer display.
      */
     private int      maxAnswerScore;
     
     /**
      * Enables the wrong and correct colours and the 2.5 second feedback pause. Without it,
      * feedback ends on the next frame.
      */
     private boolean  correctFalseVisible;
     /**
      * Time at which feedback state 2 ends, 2500 ms after OK.
      */
     private long     feedbackUntil;
     
     //   KEYPAD
     private boolean  upPressed;
     private boolean  downPressed;
     private boolean  backPressed;
     private boolean  okPressed;
     
     //  SCROLL
     private int      scrollX;
     /**
      * Width of the clip box for answer text: screen width minus 10 minus the bullet width.
      */
     private int      scrollWidth;
     private int      textWidth;
     /**
      * Pixels moved per scroll step.
      */
     private int      scrollStep;
     /**
      * Milliseconds between scroll steps.
      */
     private int      scrollDelay;
     /**
      * Earliest time for the next scroll step.
      */
     private long     scrollNextTime;
     
     //  SCREEN OBJECTS
     private Font     font;
     /**
      * Font height plus one, or Game.defaultLineHeight when the "quiz" font is missing.
      */
     private int      lineHeight;
     
     /**
      * Draws the score and timer digits. enter() sets its fixed metrics and loads its image and
      * map.
      */
     private BitmapFont bitmapFont = null;
     
     /**
      * Lives are drawn with this image, and its height plus 2 gives the top bar height. Without it
      * the top bar has no height.
      */
     private Image    lifeImage = null;
     /**
      * When present, it replaces the solid background, the score bar fill and the answer
      * background fill.
      */
     private Image    backgroundImage = null;
     /**
      * Drawn behind each answer that has no picture of its own. When it loads, its height becomes
      * the answer item height.
      */
     private Image    answerImage = null;
     /**
      * Tiled down the question band; when missing, questionBgColor is used.
      */
     private Image    questionImage = null;
     /**
      * Tiled over the middle half of the screen behind message boxes; when missing, confirmBgColor
      * is used.
      */
     private Image    messageImage;
     /**
      * Optional picture of the current question, drawn centred below the question band.
      */
     private Image    questionPicture = null;
     
     /**
      * One entry per answer, null where the answer has no loadable picture.
      */
     private Image[]  answerImages;
     /**
      * Up to 26 bullet images from "/bullet_<n>.png" and selected bullets from "/bullet_i<n>.png".
      * Slots that fail to load stay null. bulletImages becomes null when slot 0 is missing.
      */
     private Image[]  bulletImages;
     private Image[]  bulletSelImages;
     
     //  SIZES
     private int      topBarHeight;
     /**
      * Equal to topBarHeight when a timer bar or timer score is shown, otherwise 0.
      */
     private int      timerBarHeight;
     
     private int      timerTop;
     /**
      * Y where the question band starts, below the top bar and the timer strip.
      */
     private int      questionTop;
     /**
      * Height of the question band after layout, padding included.
      */
     private int      questionHeight;
     /**
      * Number of lines of the title wrapped to the screen width.
      */
     private int      questionLines;
     
     /**
      * Y of the question picture, just below the question band plus pictureOffset.
      */
     private int      pictureY;
     private int      questionPictureHeight;
     
     /**
      * Spare space added around the question and answers. It is reused with a different meaning
      * during each layout step.
      */
     private int      answerPadding;
     /**
      * Item height taken in enter(). loadAnswers starts from it for each question so a tall
      * picture on one question does not carry over to the next.
      */
     private int      defaultAnswerHeight;
     
     private int      answerImageHeight;
     private int      bulletHeight;
     private int      bulletWidth;
     /**
      * Number of regular and selected bullet images that loaded, out of 26 slots each.
      */
     private int      bulletCount;
     private int      selBulletCount;
     
     /**
      * Heights of the question and message tiles; 0 when the image is missing, which disables
      * tiling.
      */
     private int      questionTileHeight;
     /**
      * Question tiles needed to cover questionHeight, one more than whole tiles fit.
      */
     private int      questionTiles;
     
     private int      messageTileHeight;
     /**
      * Message tiles needed to cover half the screen height; paintMessageBackground draws one more
      * than this count.
      */
     private int      messageTiles;

     //  COLORS
     private int      scoreBarColor;
     private int      timerBgColor;
     private int      timerBarColor;
     private int      timerBorderColor;
     private int      questionBgColor;
     private int      questionTextColor;
     private int      arrowColor;
     private int      answerBgColor;
     private int      wrongColor;
     private int      correctColor;
     private int      selectedColor;
     
     private int      answerTextColor;
     private int      answerItemColor;
     private int      backgroundColor;
     private int      messageTextColor;
     private int      timeoutTextColor;
     
     private int      confirmBgColor;
     private int      confirmTextColor;

    /**
     * State -1 is handled by neither update() nor paint(), so the screen does nothing until
     * enter() moves it to state 0.
     */
    public QuizScreen() {
        messageImage    = null;
        answerImages    = null;
        font            = null;
        timeoutMessage  = null;
        startMessage    = null;
        exitConfirm     = null;
        questionBox     = null;
        state           = -1;
    }

    /**
     * Layout is computed in update() state 0, not here.
     */
    public final void onLayout(int x, int y, int w, int h) {
    }

    /**
     * Sets up scrolling for the newly selected answer. startX is the centre of the area right of
     * the bullet; with screen 240 and bullet 16 it is (224 / 2) + 16 = 128. Text wider than the
     * box starts there and scrolls left. Narrower text is centred on startX, so a 100-pixel text
     * starts at 78 and scrollTick never moves it.
     */
    private void startScroll(String str, int width) {
        scrollWidth = width;
        textWidth = font.stringWidth(str);

        //  4 PIXELS PER STEP
        scrollStep = 4;
        scrollDelay = 50;

        int startX = (Game.screenWidth - bulletWidth) / 2 + bulletWidth;

        if (textWidth > scrollWidth) {
            scrollX = startX;
        } else {
            scrollX = startX - (textWidth / 2);
        }

        // The first step waits one full delay, so new text stays still briefly.
        scrollNextTime = System.currentTimeMillis() + scrollDelay;
    }

    /**
     * Moves wide text left by scrollStep once each delay has passed. When the text's right end
     * passes the bullet edge, it wraps back to startX. With bullet 16 and text 300, stopX is -284.
     */
    private void scrollTick() {
        int startX = (Game.screenWidth - bulletWidth) / 2 + bulletWidth;
        int stopX = bulletWidth - textWidth;

        if (textWidth > scrollWidth) {
           if (System.currentTimeMillis() > scrollNextTime) {
               scrollNextTime = System.currentTimeMillis() + scrollDelay;
               scrollX -= scrollStep;
               // The comparison uses <=, so the text wraps on the step that reaches stopX exactly.
               if (scrollX <= stopX) {
                   scrollX = startX;
               }
           }
        }
    }


    /**
     * Reads a setting string through Game.getString() and parses it as base 16, so "ff0000" gives
     * 0xff0000. The default is kept when the key is missing or any parse error occurs.
     */
    private static int parseHexOr(String key, int defValue) {
        String val;
        int result = defValue;

        try {
            if ((val = Game.getString(key)) != null) {
                result = Integer.parseInt(val, 16);
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns attribute value of the first child named name. The result is null when node or the
     * child is missing. The one-element array carries the 1-based position among same-named
     * children, as in the counting loops of loadQuiz().
     */
    private static String nodeValue(DataNode node, String name, String value) {
        String result = null;
        DataNode n;
        int[] index;

        index =  new int[] { 1 };
        if (node != null) {
            if ((n = node.findChild(name, index)) != null) {
                result = Game.getAttribute(n, value);
            }
        }

        return result;
    }

    /**
     * Prepares the question numbered questionNumber. It returns 0 when the question and its
     * answers are ready, 1 when there is no such question (end of quiz or over maxQuestions), 2
     * when there is no quiz data, and 3 when lives are below zero. Lives, score visibility, timer
     * and indicator settings are set as side effects.
     */
    private int loadQuiz() {
        int[] indexes = new int[] { 0 };
        DataNode n;

        int result = 0;

        // A restart always rereads the data, so edited or different quiz data takes effect; a
        // continued session reuses the shared node.
        if (restart || quizRoot == null) {
            quizRoot = getData();
            indexes[0] = 1;
            if (quizRoot != null) {
                quizRoot = quizRoot.findChild("quiz", indexes);
            }
        }

        // Null here means no data, or data without a "quiz" child.
        if (quizRoot == null) {
            //  DATA ERROR
            result = 2;
        } else {
            nodeId = parseIntOr(nodeValue(quizRoot, "id", "value"), quizId);
            scoreVisible = isYes(nodeValue(quizRoot, "score", "visible"), "yes");

            // Lives are reset before the check so a quiz without a "mistakes" child never inherits
            // lives from an earlier quiz.
            livesEnabled = false;
            lives = 0;
            livesVisible = false;

            indexes[0] = 1;
            // The presence of a "mistakes" child is what turns lives on.
            n = quizRoot.findChild("mistakes", indexes);
            if (n != null) {
                //  MISTAKES - LIVES
                livesEnabled = true;

                //  GET LIVES
                if (restart) {
                    // A restart starts from the "max" attribute, 0 when missing. A continued
                    // session takes the count saved in "quiz.lives" by state 4.
                    lives = parseIntOr(Game.getAttribute(n, "max"), 0);
                } else {
                    lives = Game.getIntProperty("quiz.lives", 0);
                }

                // countWrong() lets lives pass zero. With max 2, the third wrong answer saves -1
                // and the next load returns 3, out of lives.
                if (lives < 0) {
                    //  OUT OF LIVES
                    result = 3;
                }

                // Lives are drawn only when the "mistakes" child has visible="yes", in any letter
                // case.
                livesVisible = isYes(Game.getAttribute(n, "visible"), "yes");
            }

            if (result == 0) {
                // The order table is rebuilt on restart or when none exists yet in this process,
                // so a continued session keeps its order within the process.
                if (restart || randomOrder == null) {
                    //  CHECK IF THERE ARE ANY QUESTIONS
                    int count = 0;
                    boolean finished = false;

                    indexes[0] = 1;
                    // Probes positions 1, 2 and so on until findChild returns null. With 5
                    // questions, the index stops at 6 and count becomes 5.
                    while (!finished) {
                        if (quizRoot.findChild("question", indexes) != null) {
                            indexes[0]++;
                        } else {
                            finished = true;
                        }
                    }

                    count = indexes[0] - 1;

                    if (count > 0) {
                        //  QUESTION ORDER
                        randomOrder = new int[count];
                        for (int i = 0; i < count; i++) {
                            randomOrder[i] = -1;
                        }
                        // Places question numbers 1 to count into slots. When randomized,
                        // Game.random(count) picks a slot and is retried until it hits a free one,
                        // giving each number exactly one slot. Otherwise slot i-1 holds i.
                        for (int i = 1; i <= count; i++) {
                            int ri;
                            if (randomized) {
                                // RANDOM INDEX
                                ri = Game.random(count);
                                while (randomOrder[ri] != -1) {
                                    ri = Game.random(count);
                                }
                            } else {
                                // INDEX IS THE SAME
                                ri = i - 1;
                            }
                            randomOrder[ri] = i;
                        }
                    }
                }

                //  CHECK IF QUESTION EXISTS
                DataNode qn = null;
                
                // randomOrder is built on restart, or on a continued session that has none yet,
                // as after a relaunch. maxQuestions of -1 means no limit.
                if (this.questionNumber <= randomOrder.length &&
                    ((this.maxQuestions == -1) || (this.questionNumber <= this.maxQuestions))) {
                    // The order table maps the 1-based question number to the 1-based position of
                    // the question child. With {3, 1, 2}, question 1 shows the third "question"
                    // child.
                    indexes[0] = randomOrder[this.questionNumber - 1];
                    qn = quizRoot.findChild("question", indexes);
                }

                // Null when the number is past the table, past maxQuestions, or the child lookup
                // fails. loadQuiz then returns 1, which update() treats as game over.
                if (qn == null) {
                    // NEXT QUESTION -> QUESTION DOES NOT EXIST
                    result = 1;
                } else {
                    //  SETUP QUESTION
                    n = qn;

                    if (n != null) {
                        // The index array is shared, so it is reset before each child lookup.
                        indexes[0] = 1;

                        //  TITLE TEXT
                        questionTitle = "" + questionNumber + ". " + Game.getAttribute(n, "text");

                        //  CALCULATE COUNT OF LINES
                        questionLines = TextLayout.wrap(questionTitle,
                                                         Game.screenWidth, font).length;

                        //  QUESTION IMAGE
                        try {
                            // Any exception, such as a missing "img" attribute or an unloadable
                            // resource, leaves no picture and zero height, which the layout then
                            // ignores.
                            questionPicture = Image.createImage(Game.getAttribute(n, "img"));
                            questionPictureHeight = questionPicture.getHeight();
                        } catch (Exception e) {
                            questionPicture = null;
                            questionPictureHeight = 0;
                        }
                        
                        //  TIMER SETUP
                        timerEnabled = false;
                        // A "timer" child under the question turns the timer on for that question
                        // only. Otherwise timerEnabled stays false.
                        indexes[0] = 1;
                        DataNode timer = n.findChild("timer", indexes);
                        if (timer != null) {
                            timerEnabled = true;

                            // Flags are cleared first, so an attribute that is missing reads as
                            // "no".
                            timerBarVisible     = false;
                            timerRelative       = false;
                            timerScoreVisible   = false;

                            String duration      = Game.getAttribute(timer, "duration");
                            String minScore      = Game.getAttribute(timer, "min_score");
                            String barVisible    = Game.getAttribute(timer, "bar_visible");
                            String relativeScore = Game.getAttribute(timer, "relative_score");
                            String scoreVisible  = Game.getAttribute(timer, "score_visible");

                            // Duration is in milliseconds, default 10 seconds. The minimum scaled
                            // score defaults to 1.
                            timerDuration    = parseIntOr(duration, 10000);
                            timerMinScore    = parseIntOr(minScore, 1);
                            timerBarVisible  = isYes(barVisible, "yes");
                            timerRelative    = isYes(relativeScore, "yes");
                            timerScoreVisible= isYes(scoreVisible, "yes");
                        }

                        //  CHECK FOR CORRECT FALSE INDICATOR
                        correctFalseVisible = false;
                        // The indicator is off unless the question has a "correct_false_indicator"
                        // child with visible="yes".
                        indexes[0] = 1;
                        DataNode indicator = n.findChild("correct_false_indicator", indexes);
                        if (indicator != null) {
                            correctFalseVisible = isYes(Game.getAttribute(indicator, "visible"), "yes");
                        }
                        
                        //  SETUP ANSWERS
                        loadAnswers(qn);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts the "answer" children, allocates the arrays, and fills text, score and optional
     * picture for each answer. The item height becomes the larger of defaultAnswerHeight and the
     * tallest picture; with default 20 and pictures 32 and 24, it is 32. With no answers, texts
     * and scores stay null and answerImages is empty, which the rest of the screen reads as "no
     * answers".
     */
    private void loadAnswers(DataNode n) {
        if (n == null) return;

        boolean done = false;

        int count = 0;
        int[] indexes = {1};

        DataNode answer = null;
        
        //  INITIALIZE ANSWERS
        this.answerTexts  = null;
        this.answerScores = null;

        //  SELECTED ANSWER = 0
        this.selectedAnswer = 0;

        //  COUNT THE ANSWERS
        indexes[0] = 1;
        // Same probing as the question count: the index stops one past the last answer.
        while (!done) {
            if (n.findChild("answer", indexes) != null) {
                indexes[0]++;
            } else {
                done = true;
            }
        }

        count = indexes[0] - 1;
        answerCount = count;

        //  LIGHT ALLOCATION
        answerImages = new Image[count];

        int imgHeight = 0;

        //  HEAVY ALLOCATION
        if (count > 0) {
                // Texts and scores are allocated only when there is at least one answer; the null
                // check below then skips filling.
                answerTexts  = new String[count];
                answerScores = new int[count];
        }

        //  IS ALLOC OK?
        if (answerTexts != null && answerScores != null) {
            // Answers are read in document order by advancing the shared 1-based index once per
            // loop.
            indexes[0] = 1;
            for (int j = 0; j < count; j++) {
                // A null child leaves the slot with a null text and score 0 but still advances the
                // index.
                answer = n.findChild("answer", indexes);
                if (answer != null) {
                    // Each answer score defaults to 0 when it is missing or not a number, which
                    // makes the answer count as wrong.
                    answerTexts[j]  = Game.getAttribute(answer, "text");
                    answerScores[j] = parseIntOr(Game.getAttribute(answer, "score"), 0);
                try {
                    // A picture that fails to load leaves null, so the answer falls back to
                    // answerImage or the item colour.
                    answerImages[j] = Image.createImage(Game.getAttribute(answer, "img"));
                } catch (Exception e) {
                    answerImages[j] = null;
                }
                if (answerImages[j] != null && answerImages[j].getHeight() > imgHeight) {
                    imgHeight = answerImages[j].getHeight();
                }
                }
                // The index advances every time so the next loop asks for the next answer.
                indexes[0]++;
            }
        }

        // The item height is reset for each question before the tallest picture is applied.
        this.answerHeight = this.defaultAnswerHeight;
        if (imgHeight > answerHeight) {
            this.answerHeight = imgHeight;
        }
    }
    
    /**
     * Must run when a question becomes visible: after the start message, on a continued load, and
     * never during feedback. It fixes the end time and finds the best answer score for the
     * relative display.
     */
    private void startTimer() {
        if (timerEnabled) {
            timerEndTime = System.currentTimeMillis() + timerDuration;
            timerRemaining = timerDuration;

            //  GET MAX SCORE OF THIS QUESTION
            maxAnswerScore = 0;
            // Assumes answers exist whenever the timer is on; the maximum starts at 0, so
            // all-negative scores show as 0.
            for (int j = 0; j < answerScores.length; j++) {
                if (maxAnswerScore < answerScores[j]) {
                    maxAnswerScore = answerScores[j];
                }
            }
        }
    }

    /**
     * Updates the time left and returns true once it runs out. On timeout, answer -1, time
     * "duration,0" and score 0 are logged, as for a wrong answer.
     */
    private boolean updateTimer() {
        boolean timerOut = false;

        if (timerEnabled) {
            // The remaining time is recomputed from the clock each frame rather than counted down,
            // so slow frames do not stretch the limit.
            timerRemaining = (int)(timerEndTime - System.currentTimeMillis());

            // The relative display shows what the best answer would score right now.
            if (timerRelative) {
                timerScoreDisplay = scaledScore(maxAnswerScore);
            }

            // Timeout is reported on the first call after the end time passes. The caller changes
            // state at once, so the entries are logged once.
            if (timerRemaining <= 0) {
                //  TIME OUT
                //  ADD TO LOGS
                timerOut = true;

                answersLog = appendValue(answersLog, "-1");
                timesLog = appendValue(timesLog, "" + timerDuration + ",0");
                scoresLog = appendValue(scoresLog, "0");
            }
        }

        return timerOut;
    }
    
    /**
     * Scales a score by the whole seconds left, counting a started second as a whole one. With
     * score 10, 4300 ms left and duration 10000: (5300 / 1000) = 5, then 10 * 5 * 1000 / 10000 =
     * 5. Multiplying before dividing keeps integer precision. A zero duration skips the scaling.
     */
    private int scaledScore(int score) {
        int result = score;

        if (timerDuration != 0) {
            result = score * ((timerRemaining + 1000) / 1000) * 1000 / timerDuration;
        }
        
        // The result never falls below timerMinScore; with min 1, a late correct answer still
        // earns 1.
        if (result < timerMinScore) result = timerMinScore;

        return result;
    }
    
    /**
     * Parses decimal text. Null or any parse failure returns defValue.
     */
    private static int parseIntOr(String val, int defValue) {
        int result = defValue;

        if (val != null) {
            try {
                result = Integer.parseInt(val);
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Only val is lower-cased, so "YES" and "Yes" match when expValue is "yes". A null val is
     * false.
     */
    private static boolean isYes(String val, String expValue) {
        boolean result = false;

        if (val != null) {
            result = val.toLowerCase().compareTo(expValue) == 0;
        }

        return result;
    }

    /**
     * Builds a comma list: "" plus "3" gives "3", and "3" plus "1" gives "3,1". src must not be
     * null, which is why the logs start as empty strings.
     */
    private static String appendValue(String src, String val) {
        String result;
        result = src;
        if (result.compareTo("") != 0) {
            result += ",";
        }
        result += val;
        return result;
    }

    /**
     * Sets the soft keys for the new state and builds message boxes on first use. It then clears
     * every key flag before storing the state. States 0, 4 and 5 leave the soft keys as they were.
     */
    private void changeState(int newState) {
         switch (newState) {
             case 6:
                 //  START MESSAGE
                 if (startMessage == null) {
                     if (newHighScore) {
                         //  NEW HIGHSCORE
                         startMessage = createTextBox(Game.getString("str.new.quiz.message"),
                                                           0,
                                                           Game.screenHeight / 4,
                                                           Game.screenWidth,
                                                           Game.screenHeight / 2,
                                                           true,
                                                           true,
                                                           "quiz",
                                                           messageTextColor,
                                                           "center",
                                                           "center",
                                                           "shadow");
                     } else {
                         //  OLD HIGHSCORE
                         startMessage = createTextBox(Game.getString("str.old.quiz.message"),
                                                           0,
                                                           Game.screenHeight / 4,
                                                           Game.screenWidth,
                                                           Game.screenHeight / 2,
                                                           true,
                                                           true,
                                                           "quiz",
                                                           messageTextColor,
                                                           "center",
                                                           "center",
                                                           "shadow");

                     }
                 }

                 // The left key continues; the right key shows the menu text.
                 Game.setLeftSoftKey("$continue", false);
                 Game.setRightSoftKey(menuText);
                 break;

             case 7:
                 //  EXIT CONFIRM
                 if (exitConfirm == null) {
                     // Built once per instance, like startMessage.
                     if (newHighScore) {
                         //  NEW HIGHSCORE
                         exitConfirm = createTextBox(Game.getString("str.new.exit.confirm"),
                                                         0,
                                                         Game.screenHeight / 4,
                                                         Game.screenWidth,
                                                         Game.screenHeight / 2,
                                                         true,
                                                         true,
                                                         "quiz",
                                                         confirmTextColor,
                                                         "center",
                                                         "center",
                                                         "shadow");
                     } else {
                         //  OLD HIGHSCORE
                         exitConfirm = createTextBox(Game.getString("str.old.exit.confirm"),
                                                         0,
                                                         Game.screenHeight / 4,
                                                         Game.screenWidth,
                                                         Game.screenHeight / 2,
                                                         true,
                                                         true,
                                                         "quiz",
                                                         confirmTextColor,
                                                         "center",
                                                         "center",
                                                         "shadow");
                     }
                 }

                 // The left key confirms the exit; the right key returns to the question.
                 Game.setLeftSoftKey("$yes", false);
                 Game.setRightSoftKey("$no");
                 break;

             // Only the left key is offered; OK counts the question as wrong.
             case 3:
                 //  TIMEOUT
                 Game.setLeftSoftKey("$continue", false);
                 Game.setRightSoftKey("");
                 break;

             // Both keys are blank while the result is shown.
             case 2:
                 //  FEEDBACK
                 Game.setLeftSoftKey("", false);
                 Game.setRightSoftKey("");
                 break;

             // Without answers, the left key only continues; otherwise it shows the select text
             // from "sys.str.select".
             case 1:
                 //  QUESTION
                 if (this.answerTexts == null) {
                     Game.setLeftSoftKey("$continue", false);
                 } else {
                     Game.setLeftSoftKey(this.continueText, false);
                 }
                 Game.setRightSoftKey(this.menuText);
                 break;
         }

         // Key flags are cleared on every change so a press meant for the previous state is never
         // handled by the new one.
         okPressed = false;
         upPressed = false;
         downPressed = false;
         backPressed = false;

         state = newState;
    }

    /**
     * Counts a wrong answer and, when lives are on, takes a life even below zero.
     */
    private void countWrong() {
         falseCount++;
         if (livesEnabled) {
            // Out-of-lives is detected on the next loadQuiz(), not here.
            lives--;
         }
    }

    /**
     * Runs one step of the state machine per frame. In most states, only one input flag is handled
     * per call.
     */
    public final void update() {

        switch (state) {

            // Resets all counters, then overwrites them from saved properties when continuing. It
            // then loads the question and lays out the screen.
            case 0:
                //  LOAD QUESTION
                {
                    questionNumber  = 1;
                    answersLog      = "";
                    timesLog        = "";
                    scoresLog       = "";
                    correctCount    = 0;
                    falseCount      = 0;
                    totalScore      = 0;

                    // The default is 1, so the first run ever starts fresh.
                    restart = (Game.getIntProperty("quiz.restart", 1) == 1);
                    if (!restart) {
                        // Continued sessions resume from the question number and statistics state
                        // 4 saved.
                        questionNumber = Game.getIntProperty("quiz.curent.question", 1);
                        answersLog     = Game.getProperty("quiz.answers", "");
                        timesLog       = Game.getProperty("quiz.times", "");
                        scoresLog      = Game.getProperty("quiz.scores", "");
                        correctCount   = Game.getIntProperty("quiz.correct", 0);
                        falseCount     = Game.getIntProperty("quiz.false", 0);
                        totalScore     = Game.getIntProperty("quiz.total.score", 0);
                    }

                    // Clearing the flag here makes every later load continue the session until
                    // something sets "quiz.restart" back to 1.
                    Game.setProperty("quiz.restart", "0", true);

                    // The result codes are those of loadQuiz(). Cases 1 to 3 unload the quiz and
                    // leave the screen.
                    switch(loadQuiz()) {
                        case 0:

                            //  SIZES
                            if (lifeImage != null && (
                                (livesEnabled && livesVisible) || scoreVisible)) {
                                // The top bar takes its height from the life image plus 2 pixels.
                                topBarHeight = lifeImage.getHeight() + 2;
                            } else {
                                topBarHeight = 0;
                            }

                            // The timer strip sits right under the top bar.
                            timerTop = topBarHeight;

                            if (timerEnabled && (timerBarVisible || timerScoreVisible)) {
                                // The timer strip reuses the top bar height, so it is 0 without a
                                // life image.
                                timerBarHeight = topBarHeight;
                            } else {
                                timerBarHeight = 0;
                            }

                            // The question starts below both bars.
                            questionTop = timerTop + timerBarHeight;

                            // Height of the wrapped title; for example, 3 lines of 15 give 45.
                            int qHeight = questionLines * lineHeight;

                            // A single item plus the 12 pixels kept out of the answer area when
                            // counting items.
                            answerMinHeight = answerHeight + 12;

                            if (this.answerTexts != null) {
                                // Items with margins between them: 4 items of 20 with margin 1
                                // give 4 * 21 - 1 = 83.
                                this.answersHeight = this.answerTexts.length * (answerHeight + answerMargin) -
                                                     answerMargin;
                            } else {
                                this.answersHeight = 0;
                            }

                            // The gap starts as the margin and is only widened when everything
                            // fits.
                            answerGap = answerMargin;

                            // Space below the bars with the picture removed. Question text and
                            // answers must share it.
                            int freeHeight = Game.viewHeight - questionTop - questionPictureHeight; 

                            int pictureOffset;

                            //  CAN WE ALLOCATE BACKGROUND FOR QUESTION AND SEPARATE ANSWERS
                            if (qHeight + answersHeight <= freeHeight) {
                                // WE CAN -> ENOUGH SPACE
                                
                                if (questionPicture == null) {
                                    // Splits the spare space into 4 parts, two around the question
                                    // and two around the answers, or 6 when a picture also needs
                                    // space above and below. With free 200, question 45 and
                                    // answers 83, the spare 72 gives padding 18.
                                    answerPadding = (freeHeight - qHeight - answersHeight) / 4;
                                    pictureOffset = 0;
                                } else {
                                    // With a picture, one sixth also becomes the offset above and
                                    // below it.
                                    answerPadding = (freeHeight - qHeight - answersHeight) / 6;
                                    pictureOffset = answerPadding;
                                }
                                
                                // The question band gets padding above and below: 45 + 36 = 81 in
                                // the example.
                                questionHeight = qHeight + (answerPadding << 1);

                                if (questionPicture == null) {
                                    // In the example, 200 - 81 = 119 is left for the answers.
                                    answerAreaHeight = freeHeight - questionHeight;
                                } else {
                                    // With a picture, its two offsets are taken out of the answer
                                    // area too.
                                    answerAreaHeight = freeHeight - questionHeight - (answerPadding << 1);
                                }

                                if (this.answerTexts != null) {
                                    // Spreads the answers over the area. A single answer has no
                                    // gap to spread and keeps the margin.
                                    if (this.answerTexts.length > 1) {
                                        // Spreads the spare area over the gaps: (119 - 83) / 3 =
                                        // 12 for four answers.
                                        answerGap = (answerAreaHeight - answersHeight) / (this.answerTexts.length - 1);
                                    }

                                    //  CHECK ANSWER GAP
                                    if (answerGap > answerHeight / 2) {
                                        // The gap is capped at half an item height, so 12 becomes
                                        // 10 for items of 20.
                                        answerGap = answerHeight / 2;
                                    }

                                    // Centres the list in its area: (119 - 83 - 30) / 2 = 3 pixels
                                    // above it.
                                    answerPadding = (answerAreaHeight - answersHeight - answerGap * (this.answerTexts.length - 1)) / 2;
                                }
                            
                                // The first item starts below the question band, the picture with
                                // its two offsets, and the centring padding.
                                answerY = questionTop + questionHeight + questionPictureHeight + (pictureOffset << 1) + answerPadding;
                            } else {
                                // Not enough room for everything: no padding, and the list becomes
                                // a scrolling window.
                                answerPadding = 0;
                                pictureOffset = 0;
                                
                                // When the question would leave less than one item plus 12 pixels,
                                // the question band shrinks to leave exactly that, and the answers
                                // sit at the bottom of the view.
                                if (qHeight >= freeHeight - answerMinHeight) {
                                     //  QUESTION MUST SHRINK
                                    answerY = Game.viewHeight - answerMinHeight;
                                    questionHeight = freeHeight - answerMinHeight;
                                    answerAreaHeight = answerMinHeight;
                                } else {
                                     //  QUESTION SIZE IS OK -> DEFAULT SIZE
                                    answerY = questionTop + qHeight + questionPictureHeight;
                                    // Otherwise the question keeps its text height and the answers
                                    // get everything below it and the picture.
                                    questionHeight = qHeight;
                                    answerAreaHeight = freeHeight - qHeight;
                                }

                                //  CALCULATE THE REAL VISIBLE ANSWERS
                                int numAnswers = (answerAreaHeight - 12) / (answerHeight + answerGap);

                                // Centres the items that fit. With area 100, item 20 and gap 1:
                                // (100 - 12) / 21 = 4 items, padding (88 - 84) / 2 = 2.
                                if (numAnswers > 0) {
                                    answerPadding = (answerAreaHeight - 12 - (answerHeight + answerGap) * numAnswers) / 2;
                                    if (answerPadding > 0) {
                                        answerY += answerPadding;
                                    } else {
                                        answerPadding = 0;
                                    }
                                }
                            }
                            
                            // The picture goes under the question band, after the offset when
                            // there is spare space.
                            this.pictureY = questionTop + questionHeight + pictureOffset;
                            
                            //  CHECK ANSWER
                            allAnswersFit = (answerAreaHeight >= answersHeight);

                            // The window always starts at the first answer for a new question.
                            firstVisibleAnswer = 0;
                            if (this.answerTexts != null) {
                                if (allAnswersFit) {
                                    // When everything fits, the window covers all answers.
                                    lastVisibleAnswer = this.answerTexts.length - 1;
                                } else {
                                    // Same count as the centring step, as a last index: 4 items
                                    // fit gives index 3. It is clamped to the list and to at least
                                    // one item.
                                    lastVisibleAnswer = (answerAreaHeight - 12) / (answerHeight + answerGap) - 1;
                            if (lastVisibleAnswer >= this.answerTexts.length) {
                                        lastVisibleAnswer = this.answerTexts.length - 1;
                            } else if (lastVisibleAnswer < firstVisibleAnswer) {
                                lastVisibleAnswer = firstVisibleAnswer;
                            }
                                }
                            }

                            //  QUESTION BOX
                            if (questionBox != null) {
                               // The previous question box is deactivated before it is replaced.
                               questionBox.setActive(false);
                               questionBox = null;
                            }

                            // The question box fills the question band with the text centred both
                            // ways.
                            questionBox = createTextBox(questionTitle,
                                                    0,
                                                    questionTop,
                                                    Game.screenWidth,
                                                    questionHeight,
                                                    true,
                                                    true,
                                                    "quiz",
                                                    questionTextColor,
                                                    "center",
                                                    "center",
                                                    "shadow");

                            //  COMPUTE COUNT OF QUESTION TILES
                            if (questionTileHeight != 0) {
                                // One extra tile covers any remainder: band 81 with tile 30 gives
                                // 81 / 30 + 1 = 3 tiles. The clip cuts off the excess.
                                questionTiles = (questionHeight / questionTileHeight) + 1;
                            } else {
                                questionTiles = 0;
                            }

                            //  COMPUTE COUNT OF MESSAGE TILES
                            if (messageTileHeight != 0) {
                                // Counts whole tiles in half the screen height, for example 160 /
                                // 50 = 3. The paint loop draws one more.
                                messageTiles = (Game.screenHeight / 2) / messageTileHeight;
                            } else {
                                messageTiles = 0;
                            }
                            
                            //  SCROLLING TEXT
                            if (answerTexts != null) {
                                // The scroll box width leaves 10 pixels plus the bullet.
                                startScroll(answerTexts[selectedAnswer], Game.screenWidth - 10 - bulletWidth);
                            }

                            //  QUIZ ID
                            if (restart) {
                                // A restart counts as a new quiz when the data's id differs from
                                // the stored one and is not -1. The new id is kept in memory here
                                // and written to the record only once the start message is
                                // confirmed.
                                newHighScore = (nodeId != quizId && nodeId != -1);
                                if (newHighScore) {
                                    quizId  = nodeId;
                                    // The flag is saved so a continued session can choose the same
                                    // message texts.
                                    Game.setProperty("quiz.hiscoregame", "1", true);
                                } else {
                                    Game.setProperty("quiz.hiscoregame", "0", true);
                                }
                            } else {
                                //  CONTINUE
                                newHighScore = (Game.getIntProperty("quiz.hiscoregame", 1) == 1);
                            }

                            //  STATISTICS
                            if (restart) {
                                // A restart first shows the start message, and the timer starts
                                // only once it is confirmed. A continued session goes straight to
                                // the question with the timer running.
                                changeState(6);
                            } else {
                                //  CONTINUE
                                //  START TIMER
                                startTimer();

                                //  CHANGE STATE
                                changeState(1);
                            };
                            break;

                        // Unloading the quiz makes the next entry read the data again.
                        case 1:
                            //  NO MORE QUESTIONS
                            nextView = gameOverView;
                            quizRoot = null;      //  <---   UNLOAD QUIZ
                            changeState(5);
                            break;

                        case 2:
                            //  DATA ERROR
                            nextView = errorView;
                            quizRoot = null;      //  <---   UNLOAD QUIZ
                            changeState(5);
                            break;

                        case 3:
                            //  OUT OF LIVES
                            nextView = outOfLivesView;
                            quizRoot = null;      //  <---   UNLOAD QUIZ
                            changeState(5);
                            break;
                    }
                }
                break;

            // Handles one input per frame in the order up, down, OK, back. The timer is checked
            // and the text animated only on frames with no key.
            case 1:
                //  QUESTION
                if (upPressed) {
                    upPressed = false;
                    // Moves the selection up and, when it leaves the top of the window, slides the
                    // window up by one.
                    if (this.answerTexts != null && selectedAnswer > 0) {
                        selectedAnswer--;
                        if (selectedAnswer < firstVisibleAnswer) {
                            firstVisibleAnswer--;
                            lastVisibleAnswer--;
                        }

                        if (selectedAnswer < this.answerTexts.length) {
                            // Restarts scrolling from the start position for the newly selected
                            // text.
                            startScroll(answerTexts[selectedAnswer], Game.screenWidth - 10 - bulletWidth);
                        }
                    }
                }
                else if (downPressed) {
                    downPressed = false;
                    // Stops at the last answer; leaving the bottom of the window slides it down by
                    // one.
                    if (this.answerTexts != null && selectedAnswer < this.answerCount - 1) {
                        selectedAnswer++;
                        if (selectedAnswer > lastVisibleAnswer) {
                            firstVisibleAnswer++;
                            lastVisibleAnswer++;
                        }

                        if (selectedAnswer < this.answerTexts.length) {
                            startScroll(answerTexts[selectedAnswer], Game.screenWidth - 10 - bulletWidth);
                        }
                    }
                }
                else if (okPressed) {
                    // Logs the chosen index, the time used and the score earned, then shows
                    // feedback. Correct and wrong counts are updated later in state 2.
                    okPressed = false;

                    //  ONLOAD ANSWER LOG
                    answersLog = appendValue(answersLog, "" + selectedAnswer);

                    //  TIME
                    if (timerEnabled) {
                        // Both values are milliseconds at the moment of answering, such as
                        // "10000,4300"; "-1,-1" marks an untimed question.
                        timesLog = appendValue(timesLog, "" +
                                               timerDuration + "," + timerRemaining);
                    } else {
                        timesLog = appendValue(timesLog, "-1,-1");
                    }

                    //  GET SCORE
                    if (answerScores != null) {
                        // A zero score adds nothing and is logged as "0". A timed correct answer
                        // earns the time-scaled score, an untimed one the plain score.
                        if (answerScores[selectedAnswer] != 0) {
                            //  SCALED SCORE
                            if (timerEnabled) {
                                int scaledScore = scaledScore(answerScores[selectedAnswer]);
                                totalScore += scaledScore;
                                scoresLog = appendValue(scoresLog, "" + scaledScore);
                            } else {
                                totalScore += answerScores[selectedAnswer];
                                scoresLog = appendValue(scoresLog, "" + answerScores[selectedAnswer]);
                            }
                        } else {
                            scoresLog = appendValue(scoresLog, "0");
                        }
                    } else {
                        scoresLog = appendValue(scoresLog, "0");
                    }

                    //  FEEDBACK TIME
                    feedbackUntil = System.currentTimeMillis() + 2500;

                    // Feedback starts after the score has already been added to the total.
                    changeState(2);
                }
                else if (backPressed) {
                    // Back asks for confirmation. The timer keeps running in state 7 and can still
                    // time out.
                    backPressed = false;

                    //  EXIT CONFIRM
                    changeState(7);
                }
                else if (updateTimer()) {
                    //  TIME OUT
                    changeState(3);
                } else {
                    //  UPDATE
                    questionBox.update();
                    // The question box and the scrolling text animate only while no key is pending
                    // and time remains.
                    scrollTick();
                }
                break;

            // Waits until the feedback time passes, or leaves at once when the indicator is off,
            // then counts the answer as correct or wrong and moves to state 4.
            case 2:
                //  FEEDBACK
                if (answerScores != null) {
                    if (System.currentTimeMillis() >= feedbackUntil || !correctFalseVisible) {
                        // Only a zero score counts as wrong, so negative scores count as correct.
                        if (answerScores[selectedAnswer] == 0) {
                            countWrong();
                        } else {
                            correctCount++;
                        }
                        changeState(4);
                    } else {
                        // The screen keeps animating during the 2.5 second pause.
                        questionBox.update();
                        scrollTick();
                    }
                } else {
                    //  CANT SHOW FEEDBACK
                    changeState(4);
                }
                break;

            // The timeout entries were already logged by updateTimer(). OK adds the wrong answer
            // and moves on.
            case 3:
                //  TIMEOUT
                if (okPressed) {
                    okPressed = false;
                    //  WRONG ANSWER
                    countWrong();
                    changeState(4);
                } else {
                    timeoutMessage.update();
                }
                break;
            
            // Saves the session so the next load, here or after another view, continues at the
            // next question with the same lives and statistics.
            case 4:
                {
                    //  NEXT QUESTION
                    //  STORE SESSION
                    Game.setProperty("quiz.curent.question", "" + (questionNumber + 1), true);
                    Game.setProperty("quiz.lives", "" + lives, true);
                    Game.setProperty("quiz.answers", answersLog, true);
                    Game.setProperty("quiz.times", timesLog, true);
                    Game.setProperty("quiz.scores", scoresLog, true);
                    Game.setProperty("quiz.correct", "" + correctCount, true);
                    Game.setProperty("quiz.false", "" + falseCount, true);
                    Game.setProperty("quiz.total.score", "" + totalScore, true);
    
                    //  NEXT VIEW
                    Game.setProperty("quiz.next", "1", true);
                    // With a next-question view, the screen leaves and the session resumes when it
                    // is entered again. Otherwise state 0 reloads in place, reading the properties
                    // just saved.
                    if (hasNextView) {
                        nextView = nextQuestionView;
                        changeState(5);
                    } else {
                        changeState(0);
                    }
                }
                break;

            case 5:
                //  NEXT VIEW
                Game.showView(nextView);
                break;

            // OK exits and unloads the quiz. Back returns to the question with the timer still
            // running; the timeout can also end the confirmation.
            case 7:
                //  EXIT CONFIRM
                if (okPressed) {
                    okPressed = false;
                    nextView = exitView;
                    quizRoot = null;     // <-   UNLOAD QUIZ

                    changeState(5);
                } else if (backPressed) {
                    backPressed = false;
                    changeState(1);
                } else if (updateTimer()) {
                    changeState(3);
                } else {
                    exitConfirm.update();
                }
                break;

            // OK stores quizId as a 4-byte int in the "QuizID" record and in the "quiz.id"
            // property, starts the timer and shows the question. Back leaves to the exit view.
            case 6:
                //  START MESSAGE
                if (okPressed) {
                    okPressed = false;
                    //  STORE QUIZ ID TO RMS
                    DataOutputStream data;
                    ByteArrayOutputStream bytes = null;

                    //  ASSEMBLE RMS DATA
                    bytes = new ByteArrayOutputStream();
                    data = new DataOutputStream(bytes);
                    try {
                        // Written with writeInt so loadQuizId() can read it back with readInt().
                        data.writeInt(quizId);
                        Game.saveRecord("QuizID", bytes.toByteArray());
                        // Closing happens after saving, inside the same try; failures are ignored.
                        data.close();
                    } catch (Exception e) {
                    }
                    try {
                        // Closed separately so a failure above does not stop this close.
                        bytes.close();
                    } catch (Exception e) {
                    }

                    // Mirrors the record in a property, as loadQuizId() does.
                    Game.setProperty("quiz.id", "" + quizId, true);

                    //  START TIMER
                    startTimer();

                    changeState(1);
                } else if (backPressed) {
                    backPressed = false;
                    // Leaving from the start message also unloads the quiz.
                    nextView = exitView;
                    quizRoot = null;      //  <---   UNLOAD QUIZ
                    changeState(5);
                } else {
                    // Keeps the message box animated while waiting for a key.
                    startMessage.update();
                }
                break;
         }
    }

    /**
     * Fills the middle half of the screen, from a quarter down, with message tiles or
     * confirmBgColor. Nothing is drawn when neither exists. The caller's clip is restored
     * afterwards.
     */
    private void paintMessageBackground(Graphics g) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        
        int area = Game.screenHeight / 4;
        
        //  MESSAGE BACKGROUND
        if (messageImage != null) {
            int x = 0;
            int y = area;
            // Clipping keeps the last tile inside the message area.
            g.clipRect(x, y, Game.screenWidth, Game.screenHeight / 2);
            //  DRAW MESSAGE TILES
            for (int i = 0; i <= messageTiles; i++) {
                g.drawImage(messageImage, x, y, Graphics.TOP | Graphics.LEFT);
                y += messageTileHeight;
            }
        } else if (confirmBgColor != -1) {
            g.setColor(confirmBgColor);
            g.fillRect(0, area, Game.screenWidth, Game.screenHeight / 2);
        }
        
        //  RESTORE CLIP
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
    
    /**
     * The background image is drawn at its own size at the top-left; otherwise the whole screen is
     * filled with backgroundColor.
     */
    private void paintBackground(Graphics g) {
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        }
    }

    /**
     * States 1 and 2 draw the full quiz. States 3, 6 and 7 draw a message over the background.
     * Other states draw nothing here.
     */
    public final void paint(Graphics g) {

        switch(state) {

            case 1:
            case 2:

                //  PAINT BACKGROUND
                paintBackground(g);

                 // The score text is built before drawing so its length can right-align it.
                 String str = "" + totalScore;

                //  DRAW TOP BAR BACKGROUND AND SCORE
                if (backgroundImage == null) {
                    // With a background image, the score bar is not filled.
                    g.setColor(scoreBarColor);
                    g.fillRect(0, 0, Game.screenWidth, topBarHeight);
                }

                //  LIVES
                if (livesVisible) {
                    // Lives overlap by half an image: width 16 gives x = 0, 8, 16.
                    for (int i = 0; i < lives; i++) {
                        g.drawImage(lifeImage, i * lifeImage.getWidth() / 2, 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                //  SCORE
                if (scoreVisible) {
                    // Right-aligns the score, one bitmap font character width per digit.
                    bitmapFont.drawString(str, g, Game.screenWidth - (str.length() * bitmapFont.charWidth), 1, false, false);
                }
                
                //  TIMER BAR
                paintTimer(g, timerTop);

                //  QUESTION
                paintQuestion(g, questionTop);
                
                //  ANSWERS
                paintAnswers(g, answerY);
                // Feedback shares the question drawing; paintAnswers uses the state to colour the
                // chosen answer and hide arrows.
                break;

                case 3:
                //  PAINT BACKGROUND
                paintBackground(g);
                
                // Every message state draws the background first, then the message band, then the
                // widget.
                paintMessageBackground(g);

                //  TIME OUT
                timeoutMessage.paint(g);
                break;

            case 6:
                //  PAINT BACKGROUND
                paintBackground(g);
                paintMessageBackground(g);

                startMessage.paint(g);
                break;

            case 7:
                //  PAINT BACKGROUND
                paintBackground(g);
                paintMessageBackground(g);

                exitConfirm.paint(g);
                break;
         }
         // Called last, so anything it draws lies over the quiz.
         super.paint(g);
    }

    /**
     * Draws the strip with its background and border, the bar proportional to time left, and the
     * score centred in it.
     */
    private void paintTimer(Graphics g, int y) {
        if (timerEnabled) {
             if (timerBarVisible || timerScoreVisible) {
                 g.setColor(timerBgColor);
                 g.fillRect(0, y, Game.screenWidth, timerBarHeight);
                 g.setColor(timerBorderColor);
                 g.drawRect(0, y, Game.screenWidth - 1, timerBarHeight - 1);
             }
             
             if (timerBarVisible) {
                 g.setColor(timerBarColor);
                 // Bar width is the inner width times the fraction left: 238 * 2500 / 10000 = 59
                 // pixels.
                 g.fillRect(1, y + 1, ((Game.screenWidth - 2) * timerRemaining / timerDuration), timerBarHeight - 2);
             }
             
             //  PAINT TIMER SCORE
             if (timerScoreVisible) {
                // Centres the bitmap digits vertically in the bar.
                bitmapFont.drawString("" + timerScoreDisplay, g, Game.screenWidth / 2, y + (timerBarHeight - bitmapFont.charHeight) / 2, true, true);
             }
        }
    }
    
    /**
     * Tiles or fills the question band under a clip, paints the text box inside it, restores the
     * clip, and then draws the picture centred below the band.
     */
    private void paintQuestion(Graphics g, int y) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        //  QUESTION BACKGROUND
        if (questionImage != null) {
            int x = 0;
            // The parameter y is advanced by the tile loop, so the clip is set first at the band's
            // top.
            g.clipRect(x, y, Game.screenWidth, questionHeight);
            //  DRAW QUESTION TILES
            for (int i = 0; i < questionTiles; i++) {
                g.drawImage(questionImage, x, y, Graphics.TOP | Graphics.LEFT);
                y += questionTileHeight;
            }

        } else if (questionBgColor != -1) {
            g.setColor(questionBgColor);
            // Clipping the fill also keeps the question box's drawing inside the band.
            g.clipRect(0, y, Game.screenWidth, questionHeight);
            g.fillRect(0, y, Game.screenWidth, questionHeight);
        }
        
        //  QUESTION
        questionBox.paint(g);
        
        //  RESTORE CLIP
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        
        //  QUESTION PICTURE
        if (questionPicture != null) {
            // The picture is drawn after the clip is restored, so it is not cut by the question
            // band.
            g.drawImage(questionPicture, (Game.screenWidth - questionPicture.getWidth()) / 2, pictureY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws the answer background, the up arrow, each item in the visible window, and the down
     * arrow. Each item has a backdrop, an optional picture, a bullet and clipped text with a
     * shadow.
     */
    private void paintAnswers(Graphics g, int y) {
        int centerX = Game.screenWidth / 2;
        // Centre of the text area right of the bullet; it matches startX in startScroll.
        int xPos = (Game.screenWidth - bulletWidth) / 2 + bulletWidth;
        int textStart;

        int imageX;
        int yPos;

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        
        // Without answers, nothing is drawn; the clip has not yet been changed.
        if (answerTexts == null || answerScores == null) {
            //  NO ANSWERS EXISTS
            return;
        }

        //  ANSWER BACKGROUND
        if (backgroundImage == null) {
            g.setColor(answerBgColor);
            // Starts answerPadding above answerY so the background covers the centring space too.
            g.fillRect(0, y - answerPadding, Game.screenWidth, answerAreaHeight);
        }

        // When the list scrolls, items move down 6 pixels to leave room for the up arrow.
        if (!allAnswersFit) {
            yPos = y + 1;

            //  UP ARROW
            if (Game.isKeyNavigation() && firstVisibleAnswer > 0 && state != 2) {
                g.setColor(arrowColor);

                for (int j = 0; j < 4; j++) {
                    g.drawLine(centerX - j, yPos, centerX + j, yPos);
                    yPos++;
                }
            }

            y += 6;
        }

        //  TEXT OFFSET INSIDE AN ANSWER ITEM
        yPos = (answerHeight - lineHeight) / 2;
        
        //  DRAW THE ANSWERS TEXTS
        for (int j = firstVisibleAnswer; j <= lastVisibleAnswer; j++) {
            if (answerImage != null) {
                // The shared item image is drawn only for answers without their own picture.
                if (answerImages[j] == null) {
                    g.drawImage(answerImage, 0, y + (answerHeight - answerImageHeight) / 2, Graphics.TOP | Graphics.LEFT);
                }
            } else if (answerItemColor != -1) {
                g.setColor(answerItemColor);
                g.fillRect(0, y, Game.screenWidth, answerHeight);
            }
            
            imageX = 0;
            
            //  PAINT IMAGE
            if (answerImages != null && answerImages[j] != null) {
                // The picture is centred; its left x is kept so the bullet can be centred in the
                // space to its left.
                imageX = (Game.screenWidth - answerImages[j].getWidth()) / 2;
                g.drawImage(answerImages[j], imageX, y + (answerHeight - answerImages[j].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            
            int yOff = y + (answerHeight - bulletHeight) / 2;
            Image image = null;
                    
            // The selected answer uses its own selected bullet, or the slot at selBulletCount - 1
            // when its slot is empty. With no selected bullets at all, it gets no bullet unless
            // key navigation is on. Other answers use their own bullet, or the slot at bulletCount
            // - 1 when theirs is empty.
            if (bulletImages != null && bulletSelImages != null && j >= 0 && j < bulletImages.length && j < bulletSelImages.length) {
                image = null;
                
                int imageIndex = j;
                boolean showBullet = true;
                if (j == selectedAnswer) {
                    if (selBulletCount > 0) {
                        //  USE SELECTED BULLETS
                        if (bulletSelImages[j] == null) {
                            // For example, 3 selected bullets loaded and an empty slot gives index
                            // 2.
                            imageIndex = selBulletCount - 1;
                        }
        
                        if (imageIndex >= 0 && imageIndex < selBulletCount) {
                            image = bulletSelImages[imageIndex];
                        }
                    } else {
                        //  NO SELECTED BULLETS
                        if (!Game.isKeyNavigation()) {
                            // Without key navigation and selected bullets, the selected answer has
                            // no bullet at all.
                            showBullet = false;
                        }
                    }
                }
        
                if (image == null && showBullet) {
                    //  USE REGULAR BULLET
                    if (bulletImages[j] == null) {
                        // With bullets 0 to 3 loaded and answer 5 having none, index 3 is used.
                        imageIndex = bulletCount - 1;
                    }
        
                    if (imageIndex >= 0 && imageIndex < bulletImages.length) {
                        image = bulletImages[imageIndex];
                    }
                }
                
                //  PAINT BULLET IF EXISTS
                if (image != null) {
                    int bulletX = 0;
                    if (imageX != 0) {
                        // Centres the bullet between the left edge and the picture: picture x 60
                        // and bullet 16 gives 22.
                        bulletX = 0 + (imageX - bulletWidth) / 2;
                    }
                    g.drawImage(image, bulletX, yOff, Graphics.TOP | Graphics.LEFT);
                }
            }

            int textColor;
            int textX;
            int answerWidth;
            
            // The selected answer draws at the scroll position. In feedback it is coloured wrong
            // or correct only under key navigation.
            if (j == selectedAnswer) {
                textX = scrollX;
                textStart = Graphics.TOP | Graphics.LEFT;
                if (state == 2 && correctFalseVisible) {
                    if (answerScores[selectedAnswer] == 0 && Game.isKeyNavigation()) {
                        textColor = wrongColor;
                    } else if (Game.isKeyNavigation()) {
                        textColor = correctColor;
                    } else {
                        textColor = answerTextColor;
                    }
                } else {
                    //  SELECTION LINES ARE DRAWN ONLY IF THERE ARE NO BULLETS
                    textColor = answerTextColor;
                    // Without regular bullets, the selected item is marked by lines along its top
                    // and bottom.
                    if (bulletImages == null) {
                        g.setColor(selectedColor);
                        g.drawLine(0, y, Game.screenWidth, y);
                        g.drawLine(0, y + answerHeight - 1, Game.screenWidth, y + answerHeight - 1);
                    }
                }
            } else {
                // An unselected answer wider than the box starts at the box's left edge and is cut
                // by the clip. A narrower one is centred on xPos.
                answerWidth = font.stringWidth(answerTexts[j]);
                if (answerWidth > scrollWidth) {
                    textX = (Game.screenWidth - bulletWidth - scrollWidth) / 2 + bulletWidth;
                    textStart = Graphics.TOP | Graphics.LEFT;
                } else {
                    textX = xPos;
                    textStart = Graphics.TOP | Graphics.HCENTER;
                }
                textColor = answerTextColor;
            }

            //  DRAW SINGLE ANSWER
            
            g.setFont(font);
            // Top of the text line inside the item.
            int yT = y + yPos;
            //  SHADOW BOX
            // Clips text to the scroll box so long answers are cut at its edges.
            g.clipRect((Game.screenWidth - bulletWidth - scrollWidth) / 2 + bulletWidth, yT, scrollWidth, lineHeight + 1);
            // A black copy one pixel down and right gives the text a shadow.
            g.setColor(0);
            g.drawString(answerTexts[j], textX + 1, yT + 1, textStart);
            //  DRAW TEXT
            g.setColor(textColor);
            // The drawn text is cut at the box edges by the clip set just above.
            g.drawString(answerTexts[j], textX, yT, textStart);
            
            //  REPEAT SCROLLTEXT
            if (textX != xPos && j == selectedAnswer) {
                // A second copy follows textWidth plus half the screen to the right, so as the
                // scrolling text leaves on the left, the next copy enters.
                textX = textX + textWidth + (Game.screenWidth / 2);
                //  SHADOW BOX
                g.setColor(0);
                g.drawString(answerTexts[j], textX + 1, yT + 1, textStart);
                //  DRAW TEXT
                g.setColor(textColor);
                g.drawString(answerTexts[j], textX, yT, textStart);
            }
            
            //  RESTORE CLIP
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

            // Steps to the next item. After the last one the gap is taken back, so y ends at the
            // bottom of the list for the down arrow.
            y += answerHeight + answerGap;
            if (j == lastVisibleAnswer) {
                y -= answerGap;
            }
        }

        if (!allAnswersFit && state != 2) {
            //  DOWN ARROW
            if (Game.isKeyNavigation() && lastVisibleAnswer < this.answerCount - 1) {
                //  DRAW DOWN ARROW
                yPos = y + 1;
                g.setColor(arrowColor);

                for (int j = 3; j >= 0; j--) {
                    g.drawLine(centerX - j, yPos, centerX + j, yPos);
                    yPos++;
                }
            }
        }
    }

    /**
     * Only raises flags for update() to handle. Up, down and fire match either the configured key
     * code or the game action; back matches only its key code.
     */
    public final void onKey(int keyCode, int action) {
        if (keyCode == Game.keyUp || action == Canvas.UP) {
            upPressed = true;
        } else if (keyCode == Game.keyDown || action == Canvas.DOWN) {
            downPressed = true;
        } else if (keyCode == Game.keyFire || action == Canvas.FIRE) {
            okPressed = true;
        } else if (keyCode == Game.keyBack) {
            backPressed = true;
        }
    }

    /**
     * Runs each time the view is entered. It reads quiz settings from the view node, reloads
     * fonts, images, bullets and colours, rebuilds the timeout box, and starts at state 0.
     */
    public final void enter(int id, int previousId, DataNode n, boolean fromBack) {
        super.enter(id, previousId, n, fromBack);

        //  GET DEFAULT FONT
        font = Game.getFont("quiz");
        if (font != null) {
            lineHeight = font.getHeight() + 1;
        } else {
            lineHeight = Game.defaultLineHeight;
        }
        
        //  ATTRIBUTES
        try {
            // Unlike isYes(), this match is case-sensitive. A missing attribute throws and leaves
            // the order unrandomized.
            randomized = Game.getAttribute(n, "randomize").compareTo("yes") == 0;
        } catch(Exception e) {
            randomized = false;
        }
        
        maxQuestions = parseIntOr(Game.getAttribute(n, "max"), -1);

        //  VIEW IDS
        exitView        = parseIntOr(Game.getAttribute(n, "exit-view"), -1);
        gameOverView    = parseIntOr(Game.getAttribute(n, "gameover-view"), exitView);
        outOfLivesView  = parseIntOr(Game.getAttribute(n, "out-of-lives-view"), gameOverView);

        hasNextView = false;
        try {
            // Any failure to parse leaves hasNextView false, so questions reload in place.
            nextQuestionView = Integer.parseInt(Game.getAttribute(n, "nextquestion-view"));
            hasNextView = true;
        } catch (Exception e) {
        }

        errorView = parseIntOr(Game.getAttribute(n, "error-view"), -1);

        //  MARGIN FOR ANSWERS
        answerMargin = parseIntOr(Game.getAttribute(n, "answer-margin-height"), 1);
        // Item height defaults to one text line; a loaded answer image overrides it below.
        answerHeight = parseIntOr(Game.getAttribute(n, "answer-item-height"), lineHeight);

        //  BITMAP FONT
        bitmapFont = new BitmapFont();
        if (bitmapFont != null) {
            // The bitmap digits use fixed metrics; charWidth is also what right-aligns the score.
            bitmapFont.charWidth = 9;
            bitmapFont.charStep = 10;
            bitmapFont.charHeight = 10;

            try {
                // A failure to load the image is ignored.
                bitmapFont.image = Image.createImage("/font_on.png");
                bitmapFont.activeImage = bitmapFont.image;
            } catch (Exception e) {
            }

            bitmapFont.loadMap("/fontmap.bin");
        }

        //  LIFE IMAGE
        try {
            // A missing life image leaves lifeImage as it was, which is null on a new instance.
            lifeImage = Image.createImage("/life.png");
        } catch (Exception e) {
            //  NO LIFE IMAGE
        }
        
        //  STATIC BACKGROUND - BACKGROUND & ANSWER
        try {
            backgroundImage = Game.loadImage("/background.png", false);
        } catch (Exception e) {
            backgroundImage = null;
        }

        try {
            answerImage = Game.loadImage("/answer.png", false);
            // The answer image height replaces the configured item height.
            answerImageHeight = answerImage.getHeight();
            answerHeight = answerImageHeight;
        } catch (Exception e) {
            //  NO ANSWER IMAGE
        }
        // Saved so loadAnswers() can reset the item height for each question.
        defaultAnswerHeight = answerHeight;
        
        try {
            questionImage = Game.loadImage("/question.png", false);
            // The tile height feeds the question tile count; 0 disables tiling.
            questionTileHeight = questionImage.getHeight();
        } catch (Exception e) {
            questionImage = null;
            questionTileHeight = 0;
        }
        
        try {
            messageImage = Game.loadImage("/message.png", false);
            // The tile height feeds the message tile count; 0 disables tiling.
            messageTileHeight = messageImage.getHeight();
        } catch (Exception e) {
            messageImage = null;
            messageTileHeight = 0;
        }
        
        //  BULLETS
        bulletImages = new Image[26];
        bulletSelImages = new Image[26];
        bulletCount = 0;
        selBulletCount = 0;

        for (int i = 0; i < 26; i++) {
            try {
                bulletImages[i] = Image.createImage("/bullet_" + i + ".png");
                if (bulletImages[i] != null) {
                    bulletCount++;
                }
            } catch (Exception e) {
                bulletImages[i] = null;
            }
            try {
                bulletSelImages[i] = Image.createImage("/bullet_i" + i + ".png");
                if (bulletSelImages[i] != null) {
                    selBulletCount++;
                }
            } catch (Exception e) {
                bulletSelImages[i] = null;
            }
        }

        // Bullet size comes from slot 0. Without it, the regular set is dropped entirely,
        // bulletWidth is 0 and selection lines are used.
        if (bulletImages[0] != null) {
            bulletWidth = bulletImages[0].getWidth();
            bulletHeight = bulletImages[0].getHeight();
        } else {
            bulletWidth = 0;
            bulletHeight = 0;
            bulletImages = null;
        }

        //  GET QUIZ ID
        quizId = loadQuizId();

        //  GET COLORS
        try {
            // Colour settings come from this file; if it fails to load, the defaults below apply.
            Game.loadProperties("/quiz.prop");
        } catch(Exception e) {
        }

        // Values are hex RGB. Question and confirm backgrounds default to -1, meaning nothing is
        // filled.
        backgroundColor     = parseHexOr("qz.background.color", 0x00000000);
        scoreBarColor       = parseHexOr("qz.score.bar.color", 0x00ffffff);
        timerBgColor        = parseHexOr("qz.timer.background.color", 0x00000000);
        timerBarColor       = parseHexOr("qz.timer.bar.color", 0x00ffffff);
        timerBorderColor    = parseHexOr("qz.timer.border.color", 0x00ffffff);
        
        questionBgColor     = parseHexOr("qz.question.background.color", -1);
        questionTextColor   = parseHexOr("qz.question.text.color", 0x00000000);
        arrowColor          = parseHexOr("qz.answer.arrow.color", 0x00ffff00);
        answerBgColor       = parseHexOr("qz.answer.background.color", 0x00ffffff);
        
        wrongColor          = parseHexOr("qz.answer.wrong.color", 0x00ff0000);
        correctColor        = parseHexOr("qz.answer.correct.color", 0x0000ff00);
        selectedColor       = parseHexOr("qz.answer.selected.color", 0x00000000);
        answerTextColor     = parseHexOr("qz.answer.text.color", 0x000000ff);
        // Item colour defaults to the answer background colour.
        answerItemColor     = parseHexOr("qz.answer.item.color", answerBgColor);
        timeoutTextColor    = parseHexOr("qz.timeout.text.color", 0x000000ff);
        messageTextColor    = parseHexOr("qz.message.text.color", 0x000000ff);
        
        confirmBgColor      = parseHexOr("qz.confirm.bk.color", -1);
        confirmTextColor    = parseHexOr("qz.confirm.text.color", 0x000000ff);

        //  CREATE TIME OUT INFO BOX
        timeoutMessage = createTextBox(Game.getString("str.timeout"),
                                           0,
                                           Game.screenHeight / 4,
                                           Game.screenWidth,
                                           Game.screenHeight / 2,
                                           true,
                                           true,
                                           "quiz",
                                           timeoutTextColor,
                                           "center",
                                           "center",
                                           "shadow");

        // The left soft key shows the select text once a question with answers is shown.
        continueText = Game.getString("sys.str.select");
        menuText = Game.getString("sys.str.menu");

        //  CHANGE STATE
        changeState(0);
    }

    /**
     * Touch input is ignored; only keys drive the quiz.
     */
    public final void onTap(int x, int y) {
    }

    public final void onDrag(int x, int y) {
    }

    public final void onFocus(boolean focused) {
    }

    /**
     * Reads the stored quiz id as one int from the "QuizID" record, or returns -1 when there is no
     * record or it cannot be read. The value is also mirrored to the "quiz.id" property.
     */
    public static int loadQuizId() {
        int value;
        byte record[];
        ByteArrayInputStream bytes = null;
        DataInputStream data = null;

        value = -1;

        //  LOAD QUIZ ID
        bytes = null;

        //  LOAD VALUE
        if ((record = Game.loadRecord("QuizID", 1)) != null) {
            //  RESTORE STATE
            bytes = new ByteArrayInputStream(record);
            data = new DataInputStream(bytes);

            try {
                // Matches the writeInt() in the start message step.
                value = data.readInt();
                data.close();
            } catch (Exception e) {
            }

            try {
                // Closed separately so a failed read still closes the byte stream.
                bytes.close();
            } catch (Exception e) {
            }

        }

        // Written even when no record exists, so "quiz.id" then reads "-1".
        Game.setProperty("quiz.id", "" + value, true);

        return value;
    }
}
