package Puyo;

import java.util.Random;

/**
 * The board model of one game. Columns x run 1..6 and rows y run 1..12, growing upward; index 0
 * is unused. A resting cell holds 0 for empty or a colour 1..4, with the flag 0x10 added while
 * the ball waits to be removed.
 */
public class PuyoLogic
{
    static final int toBeRemoved = 0x10;

    /**
     * The falling pair: the second ball turns around the first. A slot is null once its ball has
     * come to rest.
     */
    public PuyoBall droppingBalls[] = new PuyoBall[2];
    public int accumBalls[][] = new int[PuyoSettings.boardWidth + 1][PuyoSettings.boardHeight + 1];
    private int score = 0;
    private Random random = new Random();

    /**
     * Starts a game: an empty board and the first pair falling.
     */
    public PuyoLogic()
    {
        initDroppingBalls();
    }

    public int getScore()
    {
        return score;
    }

    /**
     * Places a new pair at the top of the third column, the second ball above the first. Returns
     * false, placing nothing, when a cell it needs is taken: the game is over.
     */
    public boolean initDroppingBalls()
    {
        int x = 3;
        int y = PuyoSettings.boardHeight - 1;
        if (accumBalls[x][y] != 0 || accumBalls[x][y + 1] != 0)
            return false;

        for (int i = 0; i < 2; i++)
        {
            droppingBalls[i] = new PuyoBall();
            droppingBalls[i].x = x;
            droppingBalls[i].y = y + i;
            droppingBalls[i].color = random.nextInt(4) + 1;
        }
        return true;
    }

    private boolean isFree(int x, int y)
    {
        return x >= 1 && x <= PuyoSettings.boardWidth && y >= 1 && y <= PuyoSettings.boardHeight
            && accumBalls[x][y] == 0;
    }

    /**
     * Moves both balls by dx columns if both land on free cells. A pair that has split stays put.
     */
    private void move(int dx)
    {
        if (droppingBalls[0] == null || droppingBalls[1] == null)
            return;
        if (isFree(droppingBalls[0].x + dx, droppingBalls[0].y) && isFree(droppingBalls[1].x + dx, droppingBalls[1].y))
        {
            droppingBalls[0].x += dx;
            droppingBalls[1].x += dx;
        }
    }

    public void moveLeft()
    {
        move(-1);
    }

    public void moveRight()
    {
        move(1);
    }

    /**
     * Turns the second ball a quarter turn around the first: clockwise takes the offset (dx, dy)
     * to (dy, -dx), so above goes to the right. direction is 1 for clockwise, -1 for not.
     */
    private void rotate(int direction)
    {
        if (droppingBalls[0] == null || droppingBalls[1] == null)
            return;
        int dx = droppingBalls[1].x - droppingBalls[0].x;
        int dy = droppingBalls[1].y - droppingBalls[0].y;
        int x = droppingBalls[0].x + dy * direction;
        int y = droppingBalls[0].y - dx * direction;
        if (isFree(x, y))
        {
            droppingBalls[1].x = x;
            droppingBalls[1].y = y;
        }
    }

    public void rotateCW()
    {
        rotate(1);
    }

    public void rotateCCW()
    {
        rotate(-1);
    }

    /**
     * One step down. The lower ball goes first, so a ball resting on its partner stops with it.
     * A ball with no free cell below comes to rest. Returns true once both balls rest.
     */
    public boolean drop()
    {
        int first = 0;
        if (droppingBalls[0] != null && droppingBalls[1] != null && droppingBalls[1].y < droppingBalls[0].y)
            first = 1;

        for (int n = 0; n < 2; n++)
        {
            int i = (first + n) % 2;
            PuyoBall ball = droppingBalls[i];
            if (ball == null)
                continue;
            if (isFree(ball.x, ball.y - 1))
            {
                ball.y--;
            }
            else
            {
                accumBalls[ball.x][ball.y] = ball.color;
                droppingBalls[i] = null;
            }
        }
        return droppingBalls[0] == null && droppingBalls[1] == null;
    }

    /**
     * Flags every ball of a group of four or more of one colour, joined up, down, left or right.
     * Returns whether it flagged any.
     */
    public boolean checkAccumBalls()
    {
        boolean found = false;
        for (int x = 1; x <= PuyoSettings.boardWidth; x++)
        {
            for (int y = 1; y <= PuyoSettings.boardHeight; y++)
            {
                int color = accumBalls[x][y];
                if (color == 0 || (color & toBeRemoved) != 0)
                    continue;

                boolean group[][] = new boolean[PuyoSettings.boardWidth + 1][PuyoSettings.boardHeight + 1];
                if (countGroup(x, y, color, group) >= 4)
                {
                    found = true;
                    for (int gx = 1; gx <= PuyoSettings.boardWidth; gx++)
                        for (int gy = 1; gy <= PuyoSettings.boardHeight; gy++)
                            if (group[gx][gy])
                                accumBalls[gx][gy] |= toBeRemoved;
                }
            }
        }
        return found;
    }

    /**
     * Marks in group the balls of this colour joined to (x, y) and returns how many there are.
     */
    private int countGroup(int x, int y, int color, boolean group[][])
    {
        if (x < 1 || x > PuyoSettings.boardWidth || y < 1 || y > PuyoSettings.boardHeight
            || group[x][y] || accumBalls[x][y] != color)
            return 0;

        group[x][y] = true;
        return 1 + countGroup(x - 1, y, color, group) + countGroup(x + 1, y, color, group)
            + countGroup(x, y - 1, color, group) + countGroup(x, y + 1, color, group);
    }

    /**
     * Empties the flagged cells, one point for each ball removed.
     */
    public void removeBalls()
    {
        for (int x = 1; x <= PuyoSettings.boardWidth; x++)
        {
            for (int y = 1; y <= PuyoSettings.boardHeight; y++)
            {
                if ((accumBalls[x][y] & toBeRemoved) != 0)
                {
                    accumBalls[x][y] = 0;
                    score++;
                }
            }
        }
    }

    /**
     * Every resting ball with a free cell below falls one row. Returns whether any moved.
     */
    public boolean freeFalling()
    {
        boolean moved = false;
        for (int x = 1; x <= PuyoSettings.boardWidth; x++)
        {
            for (int y = 2; y <= PuyoSettings.boardHeight; y++)
            {
                if (accumBalls[x][y] != 0 && accumBalls[x][y - 1] == 0)
                {
                    accumBalls[x][y - 1] = accumBalls[x][y];
                    accumBalls[x][y] = 0;
                    moved = true;
                }
            }
        }
        return moved;
    }
}
