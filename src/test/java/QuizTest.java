/*
 * Plays the quiz end to end: each test starts QuizMIDlet headless in MicroEmulator, waits for view
 * 1 to settle, then presses keys through the emulator's display and checks the quiz screen's
 * private fields, read by reflection, together with the run's properties and the QuizID record.
 * Because Game's loop thread consumes input and updates the screen on its own schedule, every
 * helper that acts also polls until the quiz has settled before the test asserts anything. After
 * each test, endMIDlet asks Game for view -1, so Game ends the MIDlet when no view holds that id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.engine.core.util.Game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Plays the quiz of src/test/resources/views.xml in MicroEmulator, headless and with memory
 * record stores, through QuizMIDlet and the player's keys.
 */
public class QuizTest {

    /**
     * UP, DOWN, LEFT_SOFT and RIGHT_SOFT equal Game's keyUp, keyDown, keyFire and keyBack. ENTER
     * is -5, a code for which Game has no constant.
     */
    static final int UP = -1, DOWN = -2, ENTER = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Before
    public void startMIDlet() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "QuizMIDlet" });
        // View 1 in state 6 is where every test begins; in these tests ENTER or the left soft key
        // leaves that state for question 1.
        waitForState(1, 6);
    }

    @After
    public void endMIDlet() {
        Game.showView(-1);
    }

    // --- helpers

    static Object get(Object target, String name) throws Exception {
        // Pass a Class to read a static field, or an instance to read one of its fields.
        // getDeclaredField finds only fields declared by that exact class, so instance fields are
        // looked up on the screen's runtime class.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // For a static field, Field.get ignores its argument, so passing the Class object works.
        return field.get(target);
    }

    static Object screen() throws Exception {
        return get(Game.class, "screen");
    }

    static int viewId() throws Exception {
        return (Integer) get(Game.class, "viewId");
    }

    static int state() throws Exception {
        return (Integer) get(screen(), "state");
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is polled every 10 ms for up to 5 s. It is checked before the deadline, so
        // a condition that turns true on the last poll still passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void waitForView(int view) throws Exception {
        waitFor("view " + view, () -> viewId() == view);
    }

    static void waitForState(int view, int state) throws Exception {
        // The view id is checked as well so that a state left over from the previous screen cannot
        // satisfy the wait.
        waitFor("view " + view + " state " + state, () -> viewId() == view && state() == state);
    }

    /** Waits until question number is shown. */
    static void waitForQuestion(int number) throws Exception {
        waitFor("question " + number, () -> state() == 1 && (Integer) get(screen(), "questionNumber") == number);
    }

    /** Presses a key and waits until the host has delivered it and the quiz has taken it. */
    static void press(int key) throws Exception {
        // The screen is captured before the press, so the wait below watches the screen that got
        // the key even if that key leads on to another view.
        Object quiz = screen();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        CountDownLatch delivered = new CountDownLatch(1);
        display.keyPressed(key);
        // The latch's runnable is queued with callSerially behind the key, so await returns only
        // after the display has got past the key event.
        display.getDisplay().callSerially(delivered::countDown);
        delivered.await();
        // The quiz has taken the key once its up, down, ok and back flags all read false again.
        waitFor("key " + key, () -> !((Boolean) get(quiz, "upPressed") || (Boolean) get(quiz, "downPressed")
                                      || (Boolean) get(quiz, "okPressed") || (Boolean) get(quiz, "backPressed")));
    }

    /** Enters a quiz view afresh, as a menu would. */
    static void enter(int view) throws Exception {
        // Setting quiz.restart first makes the quiz start over: in sessionContinuesAcrossViews,
        // enter(8) brings back question 1, while a plain showView(8) goes on at question 2.
        Game.setProperty("quiz.restart", "1", true);
        Game.showView(view);
        waitForState(view, 6);
    }

    static String property(String key) {
        return Game.getProperty(key, null);
    }

    static int storedQuizId() throws Exception {
        // Record 1 of QuizID is read as one big-endian int, the only record that Game.saveRecord
        // ever writes.
        return new DataInputStream(new ByteArrayInputStream(Game.loadRecord("QuizID", 1))).readInt();
    }

    // --- the jobs

    @Test
    public void startMessageLeadsToQuestionOne() throws Exception {
        press(ENTER);
        waitForQuestion(1);
        assertEquals("1. Pick", get(screen(), "questionTitle"));
        assertEquals("Select", Game.leftSoftKey);
    }

    @Test
    public void startMessageTellsANewQuizFromAnOldOne() throws Exception {
        // A first start reports quiz.hiscoregame "1" and offers Continue; after enter(1) it reads
        // "0", and RIGHT_SOFT leaves for view 2.
        assertEquals("1", property("quiz.hiscoregame"));
        assertEquals("Continue", Game.leftSoftKey);
        press(LEFT_SOFT);
        waitForQuestion(1);
        assertEquals(7, storedQuizId());
        assertEquals("7", property("quiz.id"));

        enter(1);
        assertEquals("0", property("quiz.hiscoregame"));
        press(RIGHT_SOFT);
        waitForView(2);
    }

    @Test
    public void loadQuizIdReadsTheStoredId() throws Exception {
        // Before question 1 is shown, the expected id is -1; afterwards record 1 holds 7, and
        // blanking quiz.id makes loadQuizId read it back from the record.
        assertEquals(-1, QuizScreen.loadQuizId());
        assertEquals("-1", property("quiz.id"));
        press(ENTER);
        waitForQuestion(1);
        Game.setProperty("quiz.id", "", true);
        assertEquals(7, QuizScreen.loadQuizId());
        assertEquals("7", property("quiz.id"));
    }

    @Test
    public void answersAreLoggedAndScored() throws Exception {
        press(ENTER);
        waitForQuestion(1);
        press(DOWN);
        press(UP);
        assertEquals(0, get(screen(), "selectedAnswer"));
        // Two DOWN presses from answer 0 end at answer 1, so the test expects the selection to
        // stop at question 1's last answer.
        press(DOWN);
        press(DOWN);
        assertEquals(1, get(screen(), "selectedAnswer"));
        press(ENTER);

        // A single answer shows like any other.
        waitForQuestion(2);
        assertEquals(1, ((String[]) get(screen(), "answerTexts")).length);
        assertEquals("1", property("quiz.answers"));
        assertEquals("10", property("quiz.scores"));
        assertEquals("1", property("quiz.correct"));

        press(ENTER);
        // The correct/wrong colour shows for 2.5 s before the quiz goes on.
        Thread.sleep(1000);
        // One second into the 2.5 s colour display, the screen is still in state 2.
        assertEquals(2, state());
        waitForView(3);
        assertEquals("1,0", property("quiz.answers"));
        // The two questions log four times, each -1 here.
        assertEquals("-1,-1,-1,-1", property("quiz.times"));
        assertEquals("10,5", property("quiz.scores"));
        // The total is the sum of the logged scores: 10 + 5 = 15.
        assertEquals("15", property("quiz.total.score"));
        assertEquals("2", property("quiz.correct"));
        assertEquals("0", property("quiz.false"));
    }

    @Test
    public void randomizedQuizStopsAtMax() throws Exception {
        enter(6);
        int[] order = (int[]) get(QuizScreen.class, "randomOrder");
        int[] sorted = order.clone();
        Arrays.sort(sorted);
        // randomOrder must be a permutation of 1..8 and must differ from the sorted order.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", Arrays.toString(sorted));
        assertFalse(Arrays.equals(order, sorted));

        press(ENTER);
        waitForQuestion(1);
        // The title letter follows from the first shuffled number: order[0] = 3 gives "1. C".
        assertEquals("1. " + (char) ('A' + order[0] - 1), get(screen(), "questionTitle"));
        press(ENTER);
        waitForQuestion(2);
        press(ENTER);
        waitForView(3);
        assertEquals("0,0", property("quiz.answers"));
    }

    @Test
    public void answersScrollWhenTheyDoNotFit() throws Exception {
        enter(13);
        press(ENTER);
        waitForQuestion(1);
        Object quiz = screen();
        assertFalse((Boolean) get(quiz, "allAnswersFit"));

        // The long selected answer moves sideways.
        int x = (Integer) get(quiz, "scrollX");
        waitFor("sideways scroll", () -> (Integer) get(quiz, "scrollX") < x);

        int last = (Integer) get(quiz, "lastVisibleAnswer");
        // last + 1 DOWN presses move the selection from 0 to last + 1, one past the visible
        // window. With last = 3, four presses leave answer 4 selected and answers 1..4 visible.
        for (int i = 0; i <= last; i++) {
            press(DOWN);
        }
        assertEquals(last + 1, get(quiz, "selectedAnswer"));
        assertEquals(1, get(quiz, "firstVisibleAnswer"));
        assertEquals(last + 1, get(quiz, "lastVisibleAnswer"));
        for (int i = 0; i <= last; i++) {
            press(UP);
        }
        assertEquals(0, get(quiz, "selectedAnswer"));
        assertEquals(0, get(quiz, "firstVisibleAnswer"));
        assertEquals(last, get(quiz, "lastVisibleAnswer"));
    }

    @Test
    public void timeoutCountsAsAWrongAnswer() throws Exception {
        enter(11);
        press(ENTER);
        // Pressing nothing for question 1 lets it time out into state 3, which offers Continue.
        waitForState(11, 3);
        assertEquals("Continue", Game.leftSoftKey);
        press(ENTER);
        waitForQuestion(2);
        assertEquals("1", property("quiz.false"));
        assertEquals("1", property("quiz.lives"));

        press(ENTER);
        waitForView(3);
        String[] times = property("quiz.times").split(",");
        assertEquals("-1,0", property("quiz.answers"));
        assertEquals(4, times.length);
        assertEquals("300", times[0]);
        assertEquals("0", times[1]);
        // The answered question's score is scaled by the whole seconds left, as logged.
        int left = Integer.parseInt(times[3]);
        // The expected score, traced: left = 2300 gives (3300 / 1000) = 3 whole seconds, and 10 *
        // 3 * 1000 / 1500 = 20. Math.max keeps the score at 1 or more.
        int scaled = Math.max(1, 10 * ((left + 1000) / 1000) * 1000 / 1500);
        assertEquals("0," + scaled, property("quiz.scores"));
        assertEquals("" + scaled, property("quiz.total.score"));
    }

    @Test
    public void wrongAnswersCostLivesUntilOutOfLives() throws Exception {
        enter(12);
        press(ENTER);
        waitForQuestion(1);
        // With one life, the first wrong answer leaves quiz.lives at "0" and the second takes it
        // to "-1" and view 4.
        assertEquals(1, get(screen(), "lives"));
        press(ENTER);
        waitForQuestion(2);
        assertEquals("0", property("quiz.lives"));
        press(ENTER);
        waitForView(4);
        assertEquals("-1", property("quiz.lives"));
        assertEquals("2", property("quiz.false"));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        press(ENTER);
        waitForQuestion(1);
        press(RIGHT_SOFT);
        waitForState(1, 7);
        assertEquals("Yes", Game.leftSoftKey);
        assertEquals("No", Game.rightSoftKey);
        // The right soft key (No) returns to question state 1; the left soft key (Yes) leaves for
        // view 2.
        press(RIGHT_SOFT);
        waitForState(1, 1);
        press(RIGHT_SOFT);
        waitForState(1, 7);
        press(LEFT_SOFT);
        waitForView(2);
    }

    @Test
    public void missingQuizGoesToErrorViewAndUnknownViewEnds() throws Exception {
        Game.setProperty("quiz.restart", "1", true);
        // View 10 is expected to send the quiz to error view 5; view 99 has no entry, so Game ends
        // the MIDlet and MicroEmulator goes back to its Launcher.
        Game.showView(10);
        waitForView(5);
        Game.showView(99);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void sessionContinuesAcrossViews() throws Exception {
        enter(8);
        press(ENTER);
        waitForQuestion(1);
        press(ENTER);
        waitForView(9);
        assertEquals("2", property("quiz.curent.question"));
        assertEquals("1", property("quiz.next"));

        // Entered again, even after a relaunch that kept the session but not the quiz's statics,
        // the quiz goes on at question 2 without the start message.
        for (String name : new String[] { "quizRoot", "randomOrder" }) {
            Field field = QuizScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Game.showView(8);
        waitForQuestion(2);
        assertEquals("0", property("quiz.answers"));
        press(ENTER);
        waitForView(9);
        assertEquals("0,0", property("quiz.answers"));
        assertEquals("2", property("quiz.total.score"));

        enter(8);
        assertEquals(1, get(screen(), "questionNumber"));
    }

    @Test
    public void quizIsPaintedWithItsColoursFontAndPicture() throws Exception {
        press(ENTER);
        waitForQuestion(1);
        Object quiz = screen();
        assertNotNull(get(quiz, "questionPicture"));
        // Text that isn't hex keeps the default colour.
        assertEquals(0xff0000, get(quiz, "wrongColor"));

        // The screen is painted directly from the test thread onto an off-screen image, so its
        // pixels can be read back.
        Image image = Image.createImage(Game.screenWidth, Game.screenHeight);
        ((app.engine.core.view.BaseScreen) quiz).paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, Game.screenHeight / 2, 1, 1);
        // getRGB returns ARGB, so the mask drops alpha before the colour is compared.
        assertEquals(0x102030, pixel[0] & 0xffffff);
        // The score "0" is drawn from the bitmap font at the right end of the top bar.
        image.getRGB(pixel, 0, 1, Game.screenWidth - 5, 5, 1, 1);
        assertEquals(0xf0c020, pixel[0] & 0xffffff);
        // The life and the question's picture are drawn from /life.png.
        image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xe03030, pixel[0] & 0xffffff);
        int pictureY = (Integer) get(quiz, "pictureY");
        image.getRGB(pixel, 0, 1, Game.screenWidth / 2, pictureY + 5, 1, 1);
        assertEquals(0xe03030, pixel[0] & 0xffffff);
    }
}
