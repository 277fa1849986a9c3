/*
 * Stand-in for the payment server behind the CliSiTefI library (see CliSiTefI.java). It authorizes
 * typed-card and QR-code wallet sales, cancels and reprints, numbers the NSUs per store and keeps
 * the transactions, pending until confirmed or undone, in a plain properties file in the app's
 * files directory:
 *   <loja>.nsu=6                      last NSU given to the store
 *   <loja>.nsuHost.<rede>=3           last host NSU of the store on that network
 *   <loja>.ultimo=000006              NSU of the last confirmed transaction (reprint)
 *   <loja>.<nsu>.<campo>=...          one transaction: tipo (credito, debito, carteira,
 *       cancelamento), estado (PENDENTE, CONFIRMADA, DESFEITA, CANCELADA), terminal, cupom, data,
 *       hora, operador, valor (cents), parcelas, cartao (masked), bandeira, rede, produto,
 *       nomeRede, nsuHost, codAut, codTrans, tipoParc, viaCliente, viaEstab and, for a
 *       cancellation, original and dataOriginal.
 */
package br.com.jaldazo.sitef.android;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Each synchronized call rebuilds its state from the properties file with carrega, works on that
 * in-memory copy, and writes the whole copy back with salva, so nothing carries over between calls
 * except through the file. A QR-code wallet sale takes two calls: cobrancaQrCode first reserves
 * the NSU and puts it into the caller's map, and venda later reuses that NSU instead of drawing a
 * new one. venda and cancelamento check their input before drawing an NSU, so a refused request
 * consumes none, and an approved one is stored as pending through aprova. A pending transaction
 * then waits for finaliza, which confirms or undoes every pending one matching the fiscal
 * document, date and time (confirming a cancellation also marks its original sale CANCELADA), or
 * for desfaz, which undoes a single one. salva writes the keys in sorted order.
 */
class ServidorPagamento {
    static final String ARQUIVO = "clisitef_transacoes.properties";

    /* Refusal codes: positive, as the authorizer answers them */
    static final int TRANSACAO_INVALIDA = 12;
    static final int VALOR_INVALIDO = 13;
    static final int CARTAO_INVALIDO = 14;
    static final int NAO_ENCONTRADA = 25;
    static final int CARTAO_VENCIDO = 54;

    private static final String PENDENTE = "PENDENTE", CONFIRMADA = "CONFIRMADA", DESFEITA = "DESFEITA",
            CANCELADA = "CANCELADA";

    /* Card prefixes (a-b: range of equal-length prefixes), brand code and name, network code and name; first match wins */
    private static final String[][] BANDEIRAS = {
            {"636368,636297,504175,438935,451416,4576,4011,5067", "00004", "ELO", "00002", "REDE B"},
            {"606282,3841", "00005", "HIPERCARD", "00002", "REDE B"},
            {"34,37", "00003", "AMEX", "00003", "REDE C"},
            {"51-55,2221-2720", "00002", "MASTERCARD", "00001", "REDE A"},
            {"4", "00001", "VISA", "00001", "REDE A"},
    };
    private static final String[] CARTEIRA = {"", "", "CARTEIRA DIGITAL", "00009", "CARTEIRA DIGITAL"};

    /** Answer to one request: result code, message for the display and, when approved, the result fields. */
    static class Resposta {
        final int codigo;
        final String mensagem;
        final Map<Integer, String> campos = new LinkedHashMap<>();
        String nsu;

        Resposta(int codigo, String mensagem) {
            this.codigo = codigo;
            this.mensagem = mensagem;
        }
    }

    private final File arquivo;

    ServidorPagamento(File diretorio) {
        arquivo = new File(diretorio, ARQUIVO);
    }

    /** Gives the NSU of a QR-code wallet sale (into d) and returns the code's payload. */
    synchronized String cobrancaQrCode(Map<String, String> d) {
        Properties p = carrega();
        String nsu = proximoNsu(p, d.get("empresa"));
        salva(p);
        d.put("nsu", nsu);
        String payload = "CARTEIRA;LOJA=" + d.get("empresa") + ";NSU=" + nsu + ";VALOR=" + d.get("valor");
        return payload + ";CRC=" + resumo(payload, 4);
    }

    /**
     * A sale of d: tipo credito/debito (card 512, expiry 513 MMAA, installments 505) or carteira
     * (nsu already given), valor in cents, and the store, terminal and fiscal data.
     */
    synchronized Resposta venda(Map<String, String> d) {
        String tipo = d.get("tipo");
        String cartao = d.get("512");
        long valor = Long.parseLong(d.get("valor"));
        int parcelas = "credito".equals(tipo) ? Integer.parseInt(d.get("505")) : 1;
        String[] bandeira = cartao == null ? CARTEIRA : bandeira(cartao);
        if (valor <= 0)
            return new Resposta(VALOR_INVALIDO, "Valor inválido");
        if (cartao != null) {
            if (!luhn(cartao))
                return new Resposta(CARTAO_INVALIDO, "Cartão inválido");
            if (bandeira == null)
                return new Resposta(CARTAO_INVALIDO, "Cartão não aceito");
            if (!emValidade(d.get("513"), d.get("data")))
                return new Resposta(CARTAO_VENCIDO, "Cartão vencido");
            if (parcelas < 1)
                return new Resposta(TRANSACAO_INVALIDA, "Número de parcelas inválido");
        }
        Properties p = carrega();
        String empresa = d.get("empresa");
        String nsu = d.containsKey("nsu") ? d.get("nsu") : proximoNsu(p, empresa);
        Map<String, String> t = novaTransacao(p, d, tipo, bandeira[1], bandeira[3]);
        t.put("valor", String.valueOf(valor));
        t.put("parcelas", String.valueOf(parcelas));
        t.put("cartao", cartao == null ? "" : mascara(cartao));
        t.put("codAut", resumo(empresa + d.get("terminal") + nsu + (cartao == null ? "" : cartao) + valor
                + d.get("data") + d.get("hora"), 6));
        t.put("codTrans", "credito".equals(tipo) ? "01" : "debito".equals(tipo) ? "02" : "03");
        t.put("tipoParc", parcelas > 1 ? "01" : "00");
        t.put("produto", bandeira[2] + ("credito".equals(tipo) ? parcelas > 1 ? " CREDITO PARCELADO LOJA"
                : " CREDITO A VISTA" : "debito".equals(tipo) ? " DEBITO" : " QR CODE"));
        t.put("nomeRede", bandeira[4]);
        return aprova(p, empresa, nsu, t, 100);
    }

    /** Cancels the confirmed sale of NSU 516 and date 515 (DDMMAAAA) when valor matches it. */
    synchronized Resposta cancelamento(Map<String, String> d) {
        Properties p = carrega();
        String empresa = d.get("empresa");
        String nsuOriginal = String.format(Locale.ROOT, "%06d", Long.parseLong(d.get("516")));
        String dia = d.get("515");
        Map<String, String> o = le(p, empresa, nsuOriginal);
        if (o == null || "cancelamento".equals(o.get("tipo"))
                || !o.get("data").equals(dia.substring(4) + dia.substring(2, 4) + dia.substring(0, 2))
                || !(CONFIRMADA.equals(o.get("estado")) || CANCELADA.equals(o.get("estado"))))
            return new Resposta(NAO_ENCONTRADA, "Transação não encontrada");
        if (CANCELADA.equals(o.get("estado")))
            return new Resposta(NAO_ENCONTRADA, "Transação já cancelada");
        if (Long.parseLong(d.get("valor")) != Long.parseLong(o.get("valor")))
            return new Resposta(VALOR_INVALIDO, "Valor não confere com o da transação");
        String nsu = proximoNsu(p, empresa);
        Map<String, String> t = novaTransacao(p, d, "cancelamento", o.get("bandeira"), o.get("rede"));
        for (String k : new String[]{"valor", "parcelas", "cartao", "tipoParc", "produto", "nomeRede"})
            t.put(k, o.get(k));
        t.put("original", nsuOriginal);
        t.put("dataOriginal", o.get("data"));
        t.put("codAut", resumo(empresa + d.get("terminal") + nsu + nsuOriginal + o.get("codAut")
                + d.get("data") + d.get("hora"), 6));
        t.put("codTrans", "04");
        return aprova(p, empresa, nsu, t, 110);
    }

    /** The receipts of the store's last confirmed transaction. */
    synchronized Resposta reimpressao(String empresa) {
        Properties p = carrega();
        String nsu = p.getProperty(empresa + ".ultimo");
        Map<String, String> t = nsu == null ? null : le(p, empresa, nsu);
        if (t == null)
            return new Resposta(NAO_ENCONTRADA, "Não há comprovante para reimprimir");
        Resposta r = new Resposta(0, "Comprovante reimpresso");
        r.campos.put(121, "REIMPRESSAO\n" + t.get("viaCliente"));
        r.campos.put(122, "REIMPRESSAO\n" + t.get("viaEstab"));
        return r;
    }

    /** Confirms or undoes the store's pending transactions of that fiscal document, date and time. */
    synchronized void finaliza(String empresa, boolean confirma, String cupom, String data, String hora) {
        Properties p = carrega();
        for (String k : p.stringPropertyNames()) {
            if (!k.startsWith(empresa + ".") || !k.endsWith(".estado") || !PENDENTE.equals(p.getProperty(k)))
                continue;
            String t = k.substring(0, k.length() - "estado".length());
            if (!String.valueOf(cupom).equals(p.getProperty(t + "cupom"))
                    || !String.valueOf(data).equals(p.getProperty(t + "data"))
                    || !String.valueOf(hora).equals(p.getProperty(t + "hora")))
                continue;
            p.setProperty(k, confirma ? CONFIRMADA : DESFEITA);
            if (confirma) {
                String original = p.getProperty(t + "original");
                if (original != null)
                    p.setProperty(empresa + "." + original + ".estado", CANCELADA);
                p.setProperty(empresa + ".ultimo", t.substring(empresa.length() + 1, t.length() - 1));
            }
        }
        salva(p);
    }

    /** Undoes one pending transaction (a dialogue cancelled before its end). */
    synchronized void desfaz(String empresa, String nsu) {
        Properties p = carrega();
        if (PENDENTE.equals(p.getProperty(empresa + "." + nsu + ".estado"))) {
            p.setProperty(empresa + "." + nsu + ".estado", DESFEITA);
            salva(p);
        }
    }

    /** The direct exchange: the server echoes what it receives. */
    byte[] eco(byte[] dados) {
        return dados.clone();
    }

    private Map<String, String> novaTransacao(Properties p, Map<String, String> d, String tipo, String bandeira,
                                              String rede) {
        Map<String, String> t = new HashMap<>();
        t.put("tipo", tipo);
        t.put("estado", PENDENTE);
        for (String k : new String[]{"terminal", "cupom", "data", "hora", "operador"})
            t.put(k, d.get(k));
        t.put("bandeira", bandeira);
        t.put("rede", rede);
        String chave = d.get("empresa") + ".nsuHost." + rede;
        long nsuHost = Long.parseLong(p.getProperty(chave, "0")) + 1;
        p.setProperty(chave, String.valueOf(nsuHost));
        t.put("nsuHost", String.format(Locale.ROOT, "%09d", nsuHost));
        return t;
    }

    /** Stores t as pending under its NSU and answers with the result fields. */
    private Resposta aprova(Properties p, String empresa, String nsu, Map<String, String> t, int campoTrn) {
        t.put("viaCliente", comprovante(empresa, nsu, t, true));
        t.put("viaEstab", comprovante(empresa, nsu, t, false));
        for (Map.Entry<String, String> e : t.entrySet())
            p.setProperty(empresa + "." + nsu + "." + e.getKey(), e.getValue());
        salva(p);
        Resposta r = new Resposta(0, "Transação aprovada");
        r.nsu = nsu;
        r.campos.put(1, nsu + ";" + t.get("data") + ";" + t.get("hora"));
        r.campos.put(campoTrn, t.get("codTrans") + t.get("tipoParc"));
        r.campos.put(121, t.get("viaCliente"));
        r.campos.put(122, t.get("viaEstab"));
        r.campos.put(131, t.get("rede"));
        if (!t.get("bandeira").isEmpty())
            r.campos.put(132, t.get("bandeira"));
        r.campos.put(133, nsu);
        r.campos.put(134, t.get("nsuHost"));
        r.campos.put(135, t.get("codAut"));
        return r;
    }

    private static String comprovante(String empresa, String nsu, Map<String, String> t, boolean cliente) {
        boolean cancelamento = "cancelamento".equals(t.get("tipo"));
        long valor = Long.parseLong(t.get("valor"));
        StringBuilder s = new StringBuilder();
        s.append(cancelamento ? "COMPROVANTE DE CANCELAMENTO" : "COMPROVANTE DE VENDA").append('\n');
        s.append(cliente ? "VIA CLIENTE" : "VIA ESTABELECIMENTO").append('\n');
        s.append("LOJA ").append(empresa).append("  TERMINAL ").append(t.get("terminal")).append('\n');
        s.append(data(t.get("data"))).append(' ').append(hora(t.get("hora"))).append('\n');
        s.append(t.get("produto")).append('\n');
        if (!t.get("cartao").isEmpty())
            s.append("CARTAO ").append(t.get("cartao")).append('\n');
        s.append(String.format(Locale.ROOT, "VALOR R$ %d,%02d", valor / 100, valor % 100)).append('\n');
        if (Integer.parseInt(t.get("parcelas")) > 1)
            s.append("PARCELAS ").append(t.get("parcelas")).append('\n');
        if (cancelamento)
            s.append("VENDA NSU ").append(t.get("original")).append(" DE ").append(data(t.get("dataOriginal"))).append('\n');
        s.append("NSU ").append(nsu).append("  NSU HOST ").append(t.get("nsuHost")).append('\n');
        s.append("AUTORIZACAO ").append(t.get("codAut")).append('\n');
        s.append("REDE ").append(t.get("nomeRede"));
        if (!cliente)
            s.append('\n').append("OPERADOR ").append(t.get("operador")).append("  CUPOM ").append(t.get("cupom"));
        return s.toString();
    }

    private static String data(String aaaammdd) {
        return aaaammdd.length() != 8 ? aaaammdd
                : aaaammdd.substring(6) + "/" + aaaammdd.substring(4, 6) + "/" + aaaammdd.substring(0, 4);
    }

    private static String hora(String hhmmss) {
        return hhmmss.length() != 6 ? hhmmss
                : hhmmss.substring(0, 2) + ":" + hhmmss.substring(2, 4) + ":" + hhmmss.substring(4);
    }

    private static String mascara(String cartao) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cartao.length() - 4; i++)
            s.append('*');
        return s.append(cartao.substring(cartao.length() - 4)).toString();
    }

    static boolean luhn(String numero) {
        int soma = 0;
        for (int i = 0; i < numero.length(); i++) {
            int digito = numero.charAt(numero.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digito *= 2;
                if (digito > 9)
                    digito -= 9;
            }
            soma += digito;
        }
        return soma % 10 == 0;
    }

    /** The card (MMAA) is valid through the end of its month; the transaction date is AAAAMMDD (else today). */
    private static boolean emValidade(String mmaa, String aaaammdd) {
        if (!aaaammdd.matches("\\d{8}"))
            aaaammdd = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        int mes = Integer.parseInt(mmaa.substring(0, 2));
        int ano = 2000 + Integer.parseInt(mmaa.substring(2));
        int anoTrn = Integer.parseInt(aaaammdd.substring(0, 4));
        int mesTrn = Integer.parseInt(aaaammdd.substring(4, 6));
        return mes >= 1 && mes <= 12 && ano * 12 + mes >= anoTrn * 12 + mesTrn;
    }

    static String[] bandeira(String cartao) {
        for (String[] b : BANDEIRAS) {
            for (String prefixo : b[0].split(",")) {
                String[] faixa = prefixo.split("-");
                int n = faixa[0].length();
                if (cartao.length() < n)
                    continue;
                long inicio = Long.parseLong(cartao.substring(0, n));
                if (inicio >= Long.parseLong(faixa[0]) && inicio <= Long.parseLong(faixa[faixa.length - 1]))
                    return b;
            }
        }
        return null;
    }

    private static String proximoNsu(Properties p, String empresa) {
        long nsu = Long.parseLong(p.getProperty(empresa + ".nsu", "0")) + 1;
        p.setProperty(empresa + ".nsu", String.valueOf(nsu));
        return String.format(Locale.ROOT, "%06d", nsu);
    }

    private static Map<String, String> le(Properties p, String empresa, String nsu) {
        String prefixo = empresa + "." + nsu + ".";
        if (p.getProperty(prefixo + "estado") == null)
            return null;
        Map<String, String> t = new HashMap<>();
        for (String k : p.stringPropertyNames())
            if (k.startsWith(prefixo))
                t.put(k.substring(prefixo.length()), p.getProperty(k));
        return t;
    }

    /** The first n hex digits (upper case) of the SHA-256 of the text. */
    private static String resumo(String texto, int n) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8)))
                s.append(String.format("%02X", b));
            return s.substring(0, n);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Properties carrega() {
        Properties p = new Properties();
        if (arquivo.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(arquivo), StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException e) {
                Log.w("ServidorPagamento", "leitura de " + arquivo, e);
            }
        }
        return p;
    }

    private void salva(Properties p) {
        Properties ordenado = new Properties() {
            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                return new TreeMap<>(p).entrySet();
            }
        };
        try (Writer out = new OutputStreamWriter(new FileOutputStream(arquivo), StandardCharsets.UTF_8)) {
            ordenado.store(out, "transacoes do servidor de pagamento (stand-in)");
        } catch (IOException e) {
            Log.w("ServidorPagamento", "gravacao de " + arquivo, e);
        }
    }
}
