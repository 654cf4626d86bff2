/*
 * Tests PuyoLogic's board rules by setting droppingBalls and accumBalls directly, then checking
 * moves, turns, landing, group flagging, scoring, free fall and the game-over check. One test
 * plays whole games with random colours.
 */
package Puyo;

import static org.junit.Assert.*;

import org.junit.Test;

public class PuyoLogicTest
{
    private static PuyoBall ball(int x, int y, int color)
    {
        PuyoBall ball = new PuyoBall();
        ball.x = x;
        ball.y = y;
        ball.color = color;
        return ball;
    }

    /** Drops pairs as PuyoWindow.run does, until the top is blocked. */
    @Test
    public void gamePlaysUntilTheTopIsBlocked()
    {
        PuyoLogic logic = new PuyoLogic();
        int pairs = 1;
        // Mirrors the game loop: drop until both balls rest, then flag, remove and let the rest
        // fall until no group is left. No pair is ever moved, so every pair lands in column 3.
        do
        {
            while (!logic.drop())
            {
            }
            while (logic.checkAccumBalls())
            {
                logic.removeBalls();
                while (logic.freeFalling())
                {
                }
            }
            // pairs starts at 1 and is checked after each pair, so the 100th pair fails the test
            // instead of the loop running forever.
            assertTrue("the game never ends", pairs++ < 100);
        } while (logic.initDroppingBalls());

        assertTrue(logic.accumBalls[3][11] != 0 || logic.accumBalls[3][12] != 0);
        for (int x = 1; x <= 6; x++)
            for (int y = 2; y <= 12; y++)
                assertTrue("a ball floats", logic.accumBalls[x][y] == 0 || logic.accumBalls[x][y - 1] != 0);
    }

    @Test
    public void movesAndTurnsAreBlockedByWallsAndBalls()
    {
        PuyoLogic logic = new PuyoLogic();
        logic.droppingBalls[0] = ball(1, 5, 1);
        logic.droppingBalls[1] = ball(1, 6, 2);
        logic.moveLeft();
        assertEquals(1, logic.droppingBalls[0].x);
        // Counter-clockwise from above would put the second ball at x 0, outside the board, so
        // nothing moves. Two clockwise turns then take it to (2,5) and (1,4).
        logic.rotateCCW();
        assertEquals(1, logic.droppingBalls[1].x);
        assertEquals(6, logic.droppingBalls[1].y);

        logic.rotateCW();
        assertEquals(2, logic.droppingBalls[1].x);
        assertEquals(5, logic.droppingBalls[1].y);
        logic.rotateCW();
        assertEquals(1, logic.droppingBalls[1].x);
        assertEquals(4, logic.droppingBalls[1].y);

        logic.accumBalls[2][5] = 3;
        logic.moveRight();
        assertEquals(1, logic.droppingBalls[0].x);
        // With (2,5) taken, a counter-clockwise turn from below (offset 0,-1) would land on (2,5),
        // so the ball stays.
        logic.rotateCCW();
        assertEquals(1, logic.droppingBalls[1].x);
        logic.accumBalls[2][5] = 0;
        logic.moveRight();
        assertEquals(2, logic.droppingBalls[0].x);
        assertEquals(2, logic.droppingBalls[1].x);
    }

    @Test
    public void flatPairSplitsAndStackedPairLandsTogether()
    {
        PuyoLogic logic = new PuyoLogic();
        logic.droppingBalls[0] = ball(1, 3, 1);
        logic.droppingBalls[1] = ball(2, 3, 2);
        logic.accumBalls[1][1] = 3;
        // Both balls fall to row 2. On the next step the first finds (1,1) taken and rests at
        // (1,2), while the second falls to row 1 and rests one step later.
        assertFalse(logic.drop());
        assertFalse(logic.drop());
        assertNull(logic.droppingBalls[0]);
        assertEquals(1, logic.accumBalls[1][2]);
        assertEquals(1, logic.droppingBalls[1].y);
        assertTrue(logic.drop());
        assertEquals(2, logic.accumBalls[2][1]);

        // the second ball below the first: it lands first and the first rests on it
        logic.droppingBalls[0] = ball(3, 2, 1);
        logic.droppingBalls[1] = ball(3, 1, 2);
        // The second ball is lower, so drop handles it first: it rests at (3,1). The first then
        // finds that cell taken and rests above it in the same step; handled the other way round,
        // it would have fallen into the second ball's cell.
        assertTrue(logic.drop());
        assertEquals(2, logic.accumBalls[3][1]);
        assertEquals(1, logic.accumBalls[3][2]);
    }

    @Test
    public void anArchOfFiveIsFlaggedButThreeAndADiagonalAreNot()
    {
        PuyoLogic logic = new PuyoLogic();
        // Colour 1 forms an arch of five joined cells. Colour 2 has three joined cells and a
        // fourth at (6,3) that touches (5,2) only at a corner.
        int[][] cells = { { 1, 1, 1 }, { 1, 2, 1 }, { 2, 2, 1 }, { 3, 2, 1 }, { 3, 1, 1 }, { 4, 1, 2 }, { 5, 1, 2 }, { 5, 2, 2 }, { 6, 3, 2 } };
        for (int i = 0; i < cells.length; i++)
            logic.accumBalls[cells[i][0]][cells[i][1]] = cells[i][2];

        assertTrue(logic.checkAccumBalls());
        for (int i = 0; i < cells.length; i++)
            assertEquals(cells[i][2] == 1, (logic.accumBalls[cells[i][0]][cells[i][1]] & PuyoLogic.toBeRemoved) != 0);
        logic.removeBalls();
        assertFalse(logic.checkAccumBalls());
    }

    @Test
    public void chainAfterFreeFallScoresEachBall()
    {
        PuyoLogic logic = new PuyoLogic();
        for (int y = 1; y <= 4; y++)
            logic.accumBalls[1][y] = 1;
        logic.accumBalls[1][5] = 2;
        for (int x = 2; x <= 4; x++)
            logic.accumBalls[x][1] = 2;

        assertTrue(logic.checkAccumBalls());
        logic.removeBalls();
        assertEquals(4, logic.getScore());
        int falls = 0;
        // The lone colour-2 ball falls one row per call, from row 5 to row 1 in four calls. There
        // it joins the three balls in row 1 into a new group.
        while (logic.freeFalling())
            falls++;
        assertEquals(4, falls);
        assertEquals(2, logic.accumBalls[1][1]);

        assertTrue(logic.checkAccumBalls());
        logic.removeBalls();
        assertEquals(8, logic.getScore());
        assertFalse(logic.checkAccumBalls());
    }

    @Test
    public void gameOverWhenTheTopIsBlocked()
    {
        PuyoLogic logic = new PuyoLogic();
        logic.droppingBalls[0] = null;
        logic.droppingBalls[1] = null;
        logic.accumBalls[3][12] = 4;
        // A taken top cell refuses the pair and leaves both slots null.
        assertFalse(logic.initDroppingBalls());
        assertNull(logic.droppingBalls[0]);
        logic.accumBalls[3][12] = 0;
        assertTrue(logic.initDroppingBalls());
        assertEquals(3, logic.droppingBalls[0].x);
        assertEquals(12, logic.droppingBalls[1].y);
    }
}
