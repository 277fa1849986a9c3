/*
 * Static checks for payment configuration and transaction fields. The verify methods throw
 * IllegalArgumentException with a Portuguese message on the first rule broken and return normally
 * otherwise; the isValid methods return a boolean. CPF and CNPJ are checked by recomputing both
 * modulo-11 check digits with calcularDigito. Server addresses are split into host and port
 * entries, and each host is matched against the IP or domain pattern. Some verify methods treat
 * null as an absent optional field and accept it, while others reject it.
 */
package br.com.jaldazo.msitef;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Verificador {
    /**
     * calcularDigito aligns the end of this table with the end of its input. The 9-digit CPF base
     * therefore uses weights 10 down to 2, and the base plus the first check digit uses 11 down to
     * 2.
     */
    private final static int[] pesoCPF = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    /**
     * For CNPJ the 12-digit base uses 5,4,3,2,9,8,...,2, and the 13-digit string with the first
     * check digit uses the whole table starting at 6.
     */
    private final static int[] pesoCNPJ = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    /**
     * Verifica o tipo de comunicação externa; aceita apenas "0", "1", "2" ou "3".
     *
     * @param campo -> valor do tipo de comunicação a verificar
     */
    public static final void verifyConnection(String campo) throws IllegalArgumentException {
        MyLog.d("Verificador", "verifyConnection - campo: " + campo);
        if (campo == null || (!campo.equals("0") && !campo.equals("1") && !campo.equals("2") && !campo.equals("3"))) {
            throw new IllegalArgumentException("Tipo de comunicação externa inválida");
        }
    }

    /**
     * Only null and empty are rejected, each with its own message; any other text passes without
     * checking that the path exists.
     */
    public static void verifyCertificadoCA(String caminho) throws IllegalArgumentException {
        if (caminho == null) {
            throw new IllegalArgumentException("Caminho do certificadoCA não encontrado");
        } else if (caminho.isEmpty()) {
            throw new IllegalArgumentException("Caminho do certificadoCA vazio");
        }
    }

    public static void verifySenhaChaveCliente(String senha) throws IllegalArgumentException {
        if (senha == null) {
            throw new IllegalArgumentException("Senha do certificado não encontrada");
        } else if (senha.isEmpty()) {
            throw new IllegalArgumentException("Senha do certificado vazia");
        }
    }

    public static void verifyCaminhoChaveCliente(String caminho) {
        if (caminho == null) {
            throw new IllegalArgumentException("Caminho da chave do cliente não encontrado");
        } else if (caminho.isEmpty()) {
            throw new IllegalArgumentException("Caminho da chave do cliente vazio");
        }
    }

    /**
     * Requires exactly "0" or "1"; null gets a separate message before the value check.
     */
    public static void verifyIsDoubleValidation(String campo) {
        if (campo == null) {
            throw new IllegalArgumentException("Campo isDoubleValidation não encontrado");
        }
        if (!campo.equals("1") && !campo.equals("0")) {
            throw new IllegalArgumentException("O campo isDoubleValidation deve ser 0 ou 1");
        }
    }

    public static void verifyCaminhoCertificadoCliente(String caminho) {
        if (caminho == null) {
            throw new IllegalArgumentException("Caminho do certificado do cliente não encontrado");
        } else if (caminho.isEmpty()) {
            throw new IllegalArgumentException("Caminho do certificado do cliente vazio");
        }
    }

    /**
     * Sums each digit times its right-aligned weight, then takes 11 minus the sum mod 11. For a
     * sum of 162 the remainder is 8, so the digit is 3. Remainders 0 and 1 would give 11 and 10,
     * which map to 0, so the result is always 0 to 9.
     */
    private static int calcularDigito(String str, int[] peso) {
        int soma = 0;
        for (int indice = str.length() - 1, digito; indice >= 0; indice--) {
            // A non-digit character throws NumberFormatException here, which is why verifyCpfCnpj
            // checks for digits before calling the validators.
            digito = Integer.parseInt(str.substring(indice, indice + 1));
            soma += digito * peso[peso.length - str.length() + indice];
        }
        soma = 11 - soma % 11;
        return soma > 9 ? 0 : soma;
    }

    /**
     * Recomputes both check digits from the first nine characters and compares the rebuilt string
     * with the input, so any wrong digit gives false.
     */
    public static boolean isValidCPF(String str) {
        if (str == null || str.length() != 11)
            return false;

        Integer digito1 = calcularDigito(str.substring(0, 9), pesoCPF);
        Integer digito2 = calcularDigito(str.substring(0, 9) + digito1, pesoCPF);
        return str.equals(str.substring(0, 9) + digito1.toString() + digito2.toString());
    }

    public static boolean isValidCNPJ(String str) {
        if (str == null || str.length() != 14)
            return false;

        Integer digito1 = calcularDigito(str.substring(0, 12), pesoCNPJ);
        Integer digito2 = calcularDigito(str.substring(0, 12) + digito1, pesoCNPJ);
        return str.equals(str.substring(0, 12) + digito1.toString() + digito2.toString());
    }

    private static boolean matchesPattern(String val, String pattern) {
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(val);
        return m.matches();
    }

    /**
     * Four dot-separated octets, each 0 to 255. Leading zeros such as "010" are accepted through
     * the optional first digit.
     */
    public static boolean isValidIp(String str) {
        return matchesPattern(str, "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    }

    /**
     * Accepts lower-case letters, digits and inner hyphens, with at least one dot. Each label has
     * 1 to 63 characters and the last needs at least 2, so "localhost" and upper-case names fail.
     */
    public static boolean isValidDomainName(String str) {
        return matchesPattern(str, "^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9][a-z0-9-]{0,61}[a-z0-9]$");
    }

    /**
     * Takes entries split by ';', each as host or host:port. More than one ':' is rejected. A port
     * that is not a number throws NumberFormatException, not false. Ports run from 0 to 65535.
     */
    public static boolean isValidIpAddress(String str) {
        // split drops trailing empty strings, so a trailing ';' adds no entry and "host:" yields
        // only the host with no port check. An empty entry between two ';' fails both host
        // patterns.
        String[] enderecos = str.split(";");
        for (String endereco : enderecos) {
            String[] vals = endereco.split(":");
            if (vals.length > 2)
                return false;

            if (!isValidIp(vals[0]) && !isValidDomainName(vals[0]))
                return false;

            if (vals.length == 2) {
                // A negative form such as "-1" parses and is then rejected by the range test.
                int porta = Integer.parseInt(vals[1]);
                if (porta < 0 || porta > 65535) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Six two-digit hexadecimal groups separated by ':', 17 characters, e.g. "00:11:22:33:44:55".
     */
    public static boolean isValidMacAddress(String str) {
        if (str == null || str.length() != 17)
            return false;

        return matchesPattern(str, "^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");
    }

    /**
     * \w also matches '_', so the 8 characters may include underscores as well as letters and
     * digits.
     */
    public static final void verifyEmpresa(String empresa) throws IllegalArgumentException {
        if (empresa == null) {
            throw new IllegalArgumentException("Campo empresaSitef não encontrado");
        }
        if (empresa.length() != 8 || !empresa.matches("^\\w{8}$")) {
            throw new IllegalArgumentException("Campo empresaSitef deve possuir 8 caracteres alfanuméricos");
        }
    }

    public static final void verifyOtp(String otp) throws IllegalArgumentException {
        if (otp == null) {
            throw new IllegalArgumentException("Campo OTP não encontrado");
        }
        if (TextUtils.isEmpty(otp)) {
            throw new IllegalArgumentException("Campo OTP vazio");
        }
    }

    /**
     * The null and empty checks must come first because isValidIpAddress calls split and would
     * throw on null. A non-numeric port escapes as NumberFormatException, which still reaches
     * callers that catch IllegalArgumentException.
     */
    public static final void verifyEndereco(String endereco) throws IllegalArgumentException {
        if (endereco == null) {
            throw new IllegalArgumentException("Campo enderecoSitef não encontrado");
        }
        if (TextUtils.isEmpty(endereco)) {
            throw new IllegalArgumentException("Campo enderecoSitef vazio");
        }
        if (!isValidIpAddress(endereco)) {
            throw new IllegalArgumentException("Campo enderecoSitef inválido");
        }
    }

    /**
     * Accepts exactly "0", "2", "3", "57", "110", "114", "200", "725" and "726"; anything else,
     * including "02", throws.
     */
    public static final void verifyModalidade(String modalidade) throws IllegalArgumentException {
        if (modalidade == null) {
            throw new IllegalArgumentException("Campo modalidade não encontrado");
        }
        if (!modalidade.equals("2") && !modalidade.equals("3"))
            if (!modalidade.equals("0") &&
                    !modalidade.equals("114") &&
                    !modalidade.equals("57") &&
                    !modalidade.equals("110") &&
                    !modalidade.equals("200") &&
                    !modalidade.equals("725") &&
                    !modalidade.equals("726")) {
                throw new IllegalArgumentException("Campo modalidade inválido");
            }
    }

    /**
     * Must be digits only, non-zero and below 10^12, so the largest accepted value is
     * 999999999999. Leading zeros pass, so "0005" counts as 5 while "000" is rejected as zero.
     */
    public static final void verifyValor(String valor) throws IllegalArgumentException {
        if (valor == null) {
            throw new IllegalArgumentException("Campo valor não encontrado");
        }
        if (!valor.matches("^\\d+$")) {
            throw new IllegalArgumentException("Campo valor inválido");
        }
        // More than 19 digits overflows long and ends in the catch as invalid. The zero and
        // maximum exceptions are not NumberFormatException, so they pass through with their own
        // messages.
        try {
            Long val = Long.parseLong(valor);
            if (val == 0) {
                throw new IllegalArgumentException("Campo valor não pode ser zero");
            } else if (Long.parseLong(valor) >= 1_000_000_000_000.0) {
                throw new IllegalArgumentException("Campo valor excede valor máximo");
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Campo valor inválido");
        }
    }

    /**
     * Digits are checked before isValidCPF and isValidCNPJ, so calcularDigito never meets a
     * non-digit. 11 digits can match only as CPF and 14 only as CNPJ; any other length fails both.
     */
    public static final void verifyCpfCnpj(String cpfCnpj) throws IllegalArgumentException {
        if (cpfCnpj == null || cpfCnpj.length() == 0) {
            throw new IllegalArgumentException("Campo CPF/CNPJ não encontrado");
        }
        if (!cpfCnpj.matches("^\\d+$")) {
            throw new IllegalArgumentException("Campo CPF/CNPJ deve ser apenas numérico");
        }
        if (!isValidCPF(cpfCnpj) && !isValidCNPJ(cpfCnpj)) {
            throw new IllegalArgumentException("Campo CPF/CNPJ inválido");
        }
    }

    /**
     * Optional: null or empty passes. Otherwise it needs a word, one or more '=', then digit
     * groups separated by ';', as in "abc=16;17"; spaces or a trailing ';' fail.
     */
    public static final void verifyRestricoes(String restricoes) throws IllegalArgumentException {
        if (restricoes != null && !restricoes.isEmpty() && !restricoes.matches("^\\w+=+\\d+(;\\d+)*$")) {
            throw new IllegalArgumentException("Campo restrições com formato inválido");
        }
    }

    /**
     * Null means absent and passes; a present value must be non-empty ASCII letters and digits, at
     * most 20 characters.
     */
    public static final void verifyOperador(String operador) throws IllegalArgumentException {
        if (operador != null) {
            if (TextUtils.isEmpty(operador)) {
                throw new IllegalArgumentException("Campo de operador vazio");
            }
            if (operador == null) {
                throw new IllegalArgumentException("Campo de operador não encontrado");
            }
            if (!operador.matches("^[a-zA-Z0-9]*$")) {
                throw new IllegalArgumentException("Campo de operador deve ser alfanumérico");
            }
            if (operador.length() > 20) {
                throw new IllegalArgumentException("Campo de operador não deve exceder 20 caracteres");
            }
        }
    }

    /**
     * Same rules as verifyOperador: null passes, otherwise 1 to 20 ASCII letters or digits.
     */
    public static final void verifyNumeroCupom(String cupom) throws IllegalArgumentException {
        if (cupom != null) {
            if (TextUtils.isEmpty(cupom)) {
                throw new IllegalArgumentException("Campo de número do cupom vazio");
            }
            if (!cupom.matches("^[a-zA-Z0-9]*$")) {
                throw new IllegalArgumentException("Campo de número do cupom deve ser alfanumérico");
            }
            if (cupom.length() > 20) {
                throw new IllegalArgumentException("Campo de número do cupom não deve exceder 20 caracteres");
            }
        }
    }

    /**
     * Optional. A present value must be digits, fit in an int and be at least 1, so "0" fails as
     * not positive and anything above 2147483647 fails through the caught parse error.
     */
    public static final void verifyNumParcelas(String parcelas) throws IllegalArgumentException {
        if (parcelas != null) {
            if (TextUtils.isEmpty(parcelas)) {
                throw new IllegalArgumentException("Campo de número de parcelas vazio");
            }
            if (!parcelas.matches("^\\d+$")) {
                throw new IllegalArgumentException("Campo de número de parcelas deve ser numérico");
            }
            int nParcelas;
            try {
                nParcelas = Integer.parseInt(parcelas);
            } catch (Exception e) {
                throw new IllegalArgumentException("Campo de número de parcelas inválido");
            }
            if (nParcelas <= 0) {
                throw new IllegalArgumentException("Campo de número de parcelas deve ser positivo");
            }
        }
    }

    /**
     * Optional. A present value must be 8 characters in yyyyMMdd form, and the non-lenient
     * formatter rejects fields such as month 13 or day 32 instead of rolling them over.
     */
    public static final void verifyDataFiscal(String data) throws IllegalArgumentException {
        if (data != null) {
            if (TextUtils.isEmpty(data)) {
                throw new IllegalArgumentException("Data fiscal vazia");
            }
            if (data.length() != 8) {
                throw new IllegalArgumentException("Data fiscal inválida");
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            formatter.setLenient(false);
            try {
                formatter.parse(data);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Data fiscal inválida");
            }
        }
    }

    /**
     * Same approach for HHmmss in 6 characters; hour 24 or minute 60 is rejected rather than
     * carried into the next unit.
     */
    public static final void verifyHoraFiscal(String hora) throws IllegalArgumentException {
        if (hora != null) {
            if (TextUtils.isEmpty(hora)) {
                throw new IllegalArgumentException("Hora fiscal vazia");
            }
            if (hora.length() != 6) {
                throw new IllegalArgumentException("Hora fiscal inválida");
            }
            SimpleDateFormat formatter = new SimpleDateFormat("HHmmss", Locale.getDefault());
            formatter.setLenient(false);
            try {
                formatter.parse(hora);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Hora fiscal inválida");
            }
        }
    }
}
