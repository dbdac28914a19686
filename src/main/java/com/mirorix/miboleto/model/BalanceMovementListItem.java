/*
 * Models one balance movement for a list row: an amount, a date parsed from text, a movement id, a
 * game id and a ticket id. setMovement turns a numeric movement code into a type and a display
 * label. getmMovementIc then reads that type and label, together with the game id, to choose a
 * drawable. Order matters here. setGameId must run before setMovement, because the bet and prize
 * labels read gameId at that moment. setMovement must run before getmMovementIc, because the icon
 * lookup calls equals on mMovementType.
 */
package com.mirorix.miboleto.model;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.utils.Utils;

import java.util.Date;

public class BalanceMovementListItem {

    private Double mAmount;
    private Date mDate;
    private int mMovementId;
    private String mMovementType;
    private String mMovementLabel;
    /**
     * Stays 0 when no game id is given. Zero matches no case in the icon switches, so the default
     * icon is kept.
     */
    private int gameId = 0;
    /**
     * Starts as an empty string rather than null, so callers can read it before any ticket is set.
     */
    private String ticketId = "";

    public int getGameId() { return gameId; }

    public String getTicketId() { return ticketId; }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setmMovementId(int mMovementId) {
        this.mMovementId = mMovementId;
    }

    /**
     * An empty string keeps the current value, which is 0 unless it was set before. Text that is
     * not numeric makes Integer.parseInt throw NumberFormatException, and a null argument throws
     * on isEmpty.
     */
    public void setGameId(String gameId) {
        if (!gameId.isEmpty()) {
            this.gameId = Integer.parseInt(gameId);
        }
    }

    /**
     * Starts from the Bonoloto icon and overrides it only when the type and game id match a case.
     * For example, type "Premios" with gameId 3 gives ic_euromillon_prized. A game id outside 1..6
     * under "Jugadas" or "Premios" falls through and keeps the default. So does an unrecognised
     * type, including the empty type that setMovement leaves for unknown codes.
     */
    public int getmMovementIc() {

        int mGameIc = R.drawable.ic_bonoloto;
        if (mMovementType.equals("Jugadas")) {
            // This exact label comes only from setMovement code 2, so only cancellation movements
            // get the canceled variants.
            if (mMovementLabel.equals("Cancelación de un boleto")) {
                switch (gameId) {
                    case 1:
                        mGameIc = R.drawable.ic_loteria_canceled;
                        break;
                    case 2:
                        mGameIc = R.drawable.ic_primitiva_canceled;
                        break;
                    case 3:
                        mGameIc = R.drawable.ic_euromillon_canceled;
                        break;
                    case 4:
                        mGameIc = R.drawable.ic_bonoloto_canceled;
                        break;
                    case 5:
                        mGameIc = R.drawable.ic_gordo_canceled;
                        break;
                    case 6:
                        mGameIc = R.drawable.ic_quiniela_canceled;
                        break;
                }
            } else {
                switch (gameId) {
                    case 1:
                        mGameIc = R.drawable.ic_loteria;
                        break;
                    case 2:
                        mGameIc = R.drawable.ic_primitiva;
                        break;
                    case 3:
                        mGameIc = R.drawable.ic_euromillon;
                        break;
                    case 4:
                        mGameIc = R.drawable.ic_bonoloto;
                        break;
                    case 5:
                        mGameIc = R.drawable.ic_gordo;
                        break;
                    case 6:
                        mGameIc = R.drawable.ic_quiniela;
                        break;
                }
            }
        } else if (mMovementType.equals("Premios")) {
            // Prize movements come from setMovement code 6, whose type is "Premios".
            switch (gameId) {
                case 1:
                    mGameIc = R.drawable.ic_loteria_prized;
                    break;
                case 2:
                    mGameIc = R.drawable.ic_primitiva_prized;
                    break;
                case 3:
                    mGameIc = R.drawable.ic_euromillon_prized;
                    break;
                case 4:
                    mGameIc = R.drawable.ic_bonoloto_prized;
                    break;
                case 5:
                    mGameIc = R.drawable.ic_gordo_prized;
                    break;
                case 6:
                    mGameIc = R.drawable.ic_quiniela_prized;
                    break;
            }
        } else if (mMovementType.equals("Recarga"))
            mGameIc = R.drawable.ic_charge;
        else if (mMovementType.equals("Retiradas"))
            mGameIc = R.drawable.ic_transfer;

        return mGameIc;
    }

    public String getmMovementType() {
        return mMovementType;
    }

    public String getmMovementLabel() { return mMovementLabel; }

    /**
     * Assigns both fields together. A code outside 1..7 leaves both as empty strings. Codes 1 and
     * 7 share the "Recarga" type and codes 3 and 4 share "Retiradas", so they get the same icon.
     * Only codes 5 and 6 build a label from Utils.getGameType(gameId). For example, code 5 with
     * gameId 2 gives "Apuesta " followed by that game's text and the type "Jugadas". mMovementId
     * is not set here; setmMovementId sets it separately.
     */
    public void setMovement (int id) {
        String movementLabel = "";
        String movementType = "";

        switch (id) {
            case 1:
                movementLabel = "Recarga";
                movementType = "Recarga";
                break;
            case 2:
                movementLabel = "Cancelación de un boleto";
                movementType = "Jugadas";
                break;
            case 3:
                movementLabel = "Solicitud de retirada";
                movementType = "Retiradas";
                break;
            case 4:
                movementLabel = "Retiradas";
                movementType = "Retiradas";
                break;
            case 5:
                movementLabel = String.format("Apuesta %s", Utils.getGameType(gameId));
                movementType = "Jugadas";
                break;
            case 6:
                movementLabel = String.format("Premio %s", Utils.getGameType(gameId));
                movementType = "Premios";
                break;
            case 7:
                movementLabel = "Código promocional";
                movementType = "Recarga";
                break;
        }
        mMovementType = movementType;
        mMovementLabel = movementLabel;
    }

    public Double getmAmount() {
        return mAmount;
    }

    public void setmAmount(Double mAmount) {
        this.mAmount = mAmount;
    }

    public Date getmDate() {
        return mDate;
    }

    /**
     * Takes the date as text and stores the Date that Utils.stringToDate returns for it.
     */
    public void setmDate(String date) {
        this.mDate = Utils.stringToDate(date);
    }
}
