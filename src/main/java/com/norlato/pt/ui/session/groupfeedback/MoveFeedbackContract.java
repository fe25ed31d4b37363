/*
 * Contract for one move's feedback row, which shows an icon, name and hardness and reports the
 * difficulty the user picks.
 */
package com.norlato.pt.ui.session.groupfeedback;

public interface MoveFeedbackContract {

    interface MoveView{
        void setIcon(String url);

        void setName(String name);

        void setHardness(Integer value);

        void setDifficultySelectedListener(DifficultySelectedListener listener);

        interface DifficultySelectedListener{
            void onDifficultySelected(int value);
        }
    }
}
